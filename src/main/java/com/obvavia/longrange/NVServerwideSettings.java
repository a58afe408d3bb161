/*
 * Creates native server-wide settings from a server profile handle, placing the new handle in a
 * caller-supplied or fresh ReferenceToNativeObject, and reads the services provider URL from such
 * a settings handle.
 */
package com.obvavia.longrange;

import com.obvavia.ReferenceToNativeObject;

public class NVServerwideSettings
{
	public static ReferenceToNativeObject createWithServerProfile(ReferenceToNativeObject userObject, long serverProfile)
	{
		if (userObject == null)
			userObject = ReferenceToNativeObject.createNull();
		userObject.setStrongFromNew(_createWithServerProfile(serverProfile));
		return userObject;
	}

	private static native long _createWithServerProfile(long serverProfile);

	public static native String getServicesProviderUrl(long nativeInstance);
}
