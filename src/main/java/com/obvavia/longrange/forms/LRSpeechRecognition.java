/*
 * Declares a native-backed element type that adds nothing to its LRElement base.
 */
package com.obvavia.longrange.forms;

public class LRSpeechRecognition extends LRElement {

}
