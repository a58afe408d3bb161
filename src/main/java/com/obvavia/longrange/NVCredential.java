/*
 * Exposes native accessors for a credential addressed by a long handle. They cover validity and
 * host checks, a read-only key and type, and paired getters and setters for the title,
 * description, public identifier and the IBMI hosts, profile and password. createIBMICredential
 * returns a new handle that these methods then take.
 */
package com.obvavia.longrange;

/** Object representing cached authentication details */
public class NVCredential 
	{
	public final static native boolean isDetailsValid(long credential);
	
	public final static native String getKey(long credentialPeer);
	
	public final static native String getDescription(long credentialPeer);
	
	public final static native void setDescription(long credentialPeer, String description);
	
	public final static native String getTitle(long credentialPeer);
	
	public final static native void setTitle(long credentialPeer, String title);
	
	public final static native String[] getIBMIHosts(long credentialPeer);
	
	public final static native void setIBMIHosts(long credentialPeer, String[] hosts);
	
	public final static native String getIBMIProfile(long credentialPeer);

	public final static native void setIBMIProfile(long credentialPeer, String username);
	
	public final static native String getIBMIPassword(long credentialPeer);

	public final static native void setIBMIPassword(long credentialPeer, String password);

	public final static native int getType(long credentialPeer);

	public final static native String getPublicIdentifier(long credentialPeer);
	
	public final static native void setPublicIdentifier(long credentialPeer, String username);
	
	/**
	 * The fullMatch flag is passed through to native code, which decides how strictly the host is
	 * compared.
	 */
	public final static native boolean verifyHostMatch(long credentialPeer, String host, boolean fullMatch);
	
	public final static native long createIBMICredential();
	}
