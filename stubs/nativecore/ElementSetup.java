// Stand-in for the native library "ObvaviaMobileFramework": what it tells each kind of element when it is made.
package nativecore;

/**
 * Hands a new element the properties its Java class keeps itself (its NI_updateProperty* calls),
 * by the element's type.
 */
final class ElementSetup {
    private ElementSetup() {
    }

    static void setUp(Element element) {
        switch (element.type) {
            case "label":
                Java.call(element.peer, "NI_updatePropertyWordWrap", element.flag("wordWrap", true));
                break;
            case "web":
                Java.call(element.peer, "NI_updatePropertyUrl", element.text("url"));
                break;
            default:
                break;
        }
    }
}
