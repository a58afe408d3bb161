/*
 * Static bridge to native server profiles, each identified by a long handle. Two methods place a
 * newly created profile into a ReferenceToNativeObject. They reuse the caller's holder, or make an
 * empty one when given null. getAllProfiles hands the returned handle array to
 * ReferenceToNativeObjectList.createStrongFromNew. The rest are getter and setter pairs for
 * connection, credential, schema and language settings, plus deletion of a profile or of its local
 * database.
 */
package com.obvavia.longrange;

import com.obvavia.ReferenceToNativeObject;
import com.obvavia.ReferenceToNativeObjectList;

public class NVServerProfile
{
	public static ReferenceToNativeObject newProfile(ReferenceToNativeObject userObject)
	{
		if (userObject == null)
			userObject = ReferenceToNativeObject.createNull();
		userObject.setStrongFromNew(_newProfile());
		return userObject;
	}

	/**
	 * Same holder handling as newProfile; only the native creation call differs, and the holder
	 * gets whatever handle it returns.
	 */
	public static ReferenceToNativeObject newLocalProfileIfAllLocalProfiles(ReferenceToNativeObject userObject)
	{
		if (userObject == null)
			userObject = ReferenceToNativeObject.createNull();
		userObject.setStrongFromNew(_newLocalProfileIfAllLocalProfiles());
		return userObject;
	}

	public static ReferenceToNativeObjectList getAllProfiles()
	{
		return ReferenceToNativeObjectList.createStrongFromNew(_getAllProfiles());
	}

	private static native long[] _getAllProfiles();

	private static native long _newLocalProfileIfAllLocalProfiles();

	private static native long _newProfile();

	/**
	 * This deletion and isCurrentProfileLocal take no handle, so the profile they act on is chosen
	 * on the native side.
	 */
	public static native void deleteCurrentProfileLocalDB();

	public static native void deleteLocalDB(long profile);

	public static native void deleteProfile(long profile);

	public static native boolean exists(long profile);

	public static native boolean getAllowAnySSLCert(long profile);

	public static native String getApplicationSchema(long profile);

	public static native String getDocumentServerUserPassword(long profile);

	public static native String getDocumentServerUserProfile(long profile);

	public static native String getIBMIUserPassword(long profile);

	public static native String getIBMIUserProfile(long profile);

	public static native boolean getIsLocal(long profile);

	public static native String getObvaviaLanguage(long profile);

	public static native String getObvaviaPartition(long profile);

	/**
	 * Port is the only int-valued setting; every other value is a String or a boolean.
	 */
	public static native int getPort(long profile);

	public static native String getProfileName(long profile);

	public static native boolean getReadOnly(long profile);

	public static native String getServer(long profile);

	public static native boolean getUseSSL(long profile);

	public static native boolean isCurrentProfileLocal();

	/**
	 * Each getter above except getIsLocal has a matching setter below with the same value type, so
	 * the local flag cannot be changed through this class.
	 */
	public static native void setAllowAnySSLCert(long profile, boolean value);

	public static native void setApplicationSchema(long profile, String value);

	public static native void setDocumentServerUserPassword(long profile, String value);

	public static native void setDocumentServerUserProfile(long profile, String value);

	public static native void setIBMIUserPassword(long profile, String value);

	public static native void setIBMIUserProfile(long profile, String value);

	public static native void setObvaviaLanguage(long profile, String value);

	public static native void setObvaviaPartition(long profile, String value);

	public static native void setPort(long profile, int value);

	public static native void setProfileName(long profile, String value);

	public static native void setReadOnly(long profile, boolean value);

	public static native void setServer(long profile, String value);

	public static native void setUseSSL(long profile, boolean value);
}
