/*
 * Static native calls for a user's private menu. They create new items of several kinds, read and
 * delete a menu's children by index, copy or move items between menus, and run an item. They also
 * import, export or save the menu. Items and menus pass as long handles, and each create method
 * takes no argument and returns the new item's handle.
 */
package com.obvavia.longrange;

public class NVPrivateUserMenu
{
	public static native boolean copyItems(long nativeInstance, long[] menuItems, long targetMenu);

	public static native long createNewAEXS5250Session();

	public static native long createNewDocumentLibrary();

	public static native long createNewFolder();

	public static native long createNewObvaviaPage();

	public static native long createNewObvaviaWAM();

	public static native long createNewWebSite();

	/**
	 * Index-based calls pair with getMenuChildNumber, which gives the count to loop over.
	 */
	public static native long deleteMenuChildAtIndex(long nativeInstance, int index);

	public static native boolean executeMenu(long menuItemId);

	public static native void exportMenu(long nativeInstance);

	public static native long getMenu(long menuItemId);

	public static native long getMenuChildAtIndex(long nativeInstance, int index);

	public static native int getMenuChildNumber(long nativeInstance);

	public static native String getMenuIcon(long menuItemId);

	/**
	 * Parameters travel as an untyped Object array, so callers must know each element's type;
	 * setMenuParams also takes an Object array.
	 */
	public static native Object[] getMenuParams(long menuItemId);

	public static native String getMenuText(long menuItemId);

	public static native String getMenuType(long menuItemId);

	public static native long getPrivateUserMenu();

	/**
	 * Unlike the other methods, the first argument here is an Object rather than a long handle.
	 */
	public static native void importMenu(Object nativeInstance, long privateUserMenu, String url, boolean deleteExisting);

	public static native boolean isFolder(long nativeInstance);

	public static native boolean isInstanceOf(long nativeInstance);

	public static native boolean moveItems(long nativeInstance, long sourceFolder, long[] menuItems, long targetMenu);

	public static native long putItemInMenu(long nativeInstance, long menuItem);

	public static native void saveToStorage(long nativeInstance);

	public static native void setMenuParams(long nativeInstance, Object[] params);
}
