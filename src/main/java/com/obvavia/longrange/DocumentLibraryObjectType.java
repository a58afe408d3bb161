/*
 * Integer codes for library object kinds: folder 0, document 1, form 2.
 */
package com.obvavia.longrange;

public class DocumentLibraryObjectType {
	public final static int FOLDER 		= 0;
	public final static int DOCUMENT	= 1;
	public final static int FORM		= 2;
		
}
