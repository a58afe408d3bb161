/*
 * Turns a list of native print parts into one HTML document and shows it in a pushed
 * PrinterViewController with the requested page orientation. A null list shows nothing. Running
 * out of memory while building the document shows an error message instead.
 */
package com.obvavia.nativepeers;

import android.util.Base64;

import com.obvavia.Application;
import com.obvavia.NativePeer;
import com.obvavia.longrange.PrinterViewController;
import com.obvavia.longrange.R;
import com.obvavia.ui.UIUtil;

public class Printer extends NativePeer {
	protected final void NI_print(Object[] parts, int orientation) {
		StringBuilder html = new StringBuilder();
		try {
			if(parts != null) {
				for(int index = 0; index < parts.length; index++) {
					// Each part is an array of an Integer type code and a payload. Parts that are
					// null, have fewer than two entries, or carry an unknown type are skipped.
					Object[] part = (Object[])parts[index];
					if(part != null && part.length >= 2) {
						int type = (Integer)part[0];
						if(type == DATATYPE_PLAINTEXT) {
							String text = (String)part[1];
							if(text != null) {
								html.append("<span>");
								html.append(text);
								html.append("</span>");
							}
						} else if(type == DATATYPE_HTMLTEXT) {
							String markup = (String)part[1];
							if(markup != null) {
								html.append(markup);
							}
						} else if(type == DATATYPE_IMAGEDATA){
							// Image bytes are embedded as a base64 data URI, which makes them
							// about a third larger in the HTML.
							byte[] data = (byte[])part[1];
							byte[] encodedImage = Base64.encode(data, Base64.DEFAULT);
							String image = new String(encodedImage);
							html.append("<div><img alt=\"\" src=\"data:image/*;base64,");
							html.append(image + "\"/></div>");
						}
					}
				}
				
				PrinterViewController controller = new PrinterViewController();
				controller.setHtml(html.toString());
				controller.setPageOrientation(orientation);
				Application.getMainActivity().pushViewController(controller);
			}
		} catch(OutOfMemoryError e) {
			UIUtil.showMessage(R.string.main_documentlibrary_error_imageoutofmemlimit);	
		}
	}
	
	public static final int DATATYPE_PLAINTEXT = 0;
	public static final int DATATYPE_HTMLTEXT = 1;
	public static final int DATATYPE_IMAGEDATA = 2;
}
