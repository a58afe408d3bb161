/*
 * Declares the single execute entry point that JSInterfaceHandler implements.
 */
package com.obvavia.longrange.webview;

interface JsRequest {
	public void execute();
}
