/*
 * Static bridge from Java to a native form controller, where each method takes a long handle. All
 * but two methods pass that handle straight to a native call. createDefaultBackCommandMenuItem
 * places a newly created native back-command menu item into a ReferenceToNativeObject.
 * getFormTitlesAndIcon unpacks a native array into a FormTitlesAndIcon.
 */
package com.obvavia.longrange;

import com.obvavia.ReferenceToNativeObject;
import com.obvavia.longrange.forms.LRContainer;

public class NVFormController
{
	public static ReferenceToNativeObject createDefaultBackCommandMenuItem(ReferenceToNativeObject userObject, long formController)
	{
		// A null holder is replaced by an empty one, so callers may pass null and still get a
		// holder back; otherwise the caller's own object is filled and returned.
		if (userObject == null)
			userObject = ReferenceToNativeObject.createNull();
		userObject.setStrongFromNew(_createDefaultBackCommandMenuItem(formController));
		return userObject;
	}

	public static FormTitlesAndIcon getFormTitlesAndIcon(long formController)
	{
		FormTitlesAndIcon result = new FormTitlesAndIcon();
		// The native side returns either null or an array whose first three elements are read as
		// primary title, secondary title and icon; on null every field keeps its empty-string
		// default.
		Object[] formTitlesAndIcon = _getFormTitlesAndIcon(formController);
		if (formTitlesAndIcon != null)
		{
			// A non-String element throws ClassCastException, and a null element sets the field to
			// null rather than to an empty string.
			result.primaryTitle = (String)formTitlesAndIcon[0];
			result.secondaryTitle = (String)formTitlesAndIcon[1];
			result.icon = (String)formTitlesAndIcon[2];
		}
		return result;
	}

	public static native void adjustCommandPlacementsOnSmallDevices(long nativeInstance);

	public static native int effectiveCommandDisplayStyleForMenuItem(long nativeInstance, long commandInstance);

	public static native int effectiveCommandPlacementForMenuItem(long nativeInstance, long commandInstance);

	public static native int effectiveSecondaryCommandAreaDisplayStyle(long nativeInstance);

	public static native int effectiveTabBarPlacement(long nativeInstance);

	public static native void endFormEditing(long nativeInstance);

	public static native long getCurrentTab(long nativeInstance);

	public static native long getFormCommandSet(long nativeInstance);

	public static native String getFormTabBarMode(long nativeInstance);

	public static native long getFormTabSet(long nativeInstance);

	public static native LRContainer getFormView(long nativeInstance);

	public static native FormViewController getUIPeer(long nativeInstance);

	public static native boolean isFormSession(long nativeInstance);

	public static native boolean isNotBlank(long nativeInstance);

	public static native void restoreFormIfExisted(long nativeInstance);

	public static native void setUIPeer(long nativeInstance, FormViewController uIPeer);

	private static native long _createDefaultBackCommandMenuItem(long formController);

	private static native Object[] _getFormTitlesAndIcon(long formController);

	public static class FormTitlesAndIcon
	{
		/**
		 * These empty-string defaults mean a result built from a null native array never holds
		 * null fields.
		 */
		public String primaryTitle = "";
		public String secondaryTitle = "";
		public String icon = "";
	}
}
