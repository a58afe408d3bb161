package com.obvavia.longrange;

import com.obvavia.AppResourceManager;
import com.obvavia.CppObjectReference;
import com.obvavia.Disposable;

/**
 * 
 * Holds and provides access to credential collection
 * 
 * Encapsulates credential operations
 *
 */
public class CredentialManager implements Disposable {   
	
	/**
	 * 
	 * Internal credential types for different introspected TAB attributes
	 * 
	 */
	public enum  CredentialType {
		
		/**
		 * The numeric values must match the credential types used by the native layer. fromInt
		 * maps any value other than 1 to UNDEFINED.
		 */
		CREDENTIAL_TYPE_IBMI(1),
		CREDENTIAL_TYPE_UNDEFINED(-1);
		
		private final int _value;
		
		private CredentialType(int value) {
			_value = value;
		}

		public int toInt() { return _value; }
		
		public static CredentialType fromInt(int credentialType) {
			CredentialType type = CREDENTIAL_TYPE_UNDEFINED;
			
			if(credentialType == 1) {
				type = CREDENTIAL_TYPE_IBMI;
			}
			
			return type;
		}
	};	
	
	/**
	 * Creates new instance of this class
	 */
    public CredentialManager() {
    	long credentialManagerPeer = _create();
        // This wraps the native handle from _create, and dispose releases it through this
        // reference.
        mCppPeer = new CppObjectReference(credentialManagerPeer, false);
    }
    
    /**
     * Generate credential title composed of public identifier (in parentheses) and credential title. Returns a default text for a not found credential.
     * 
     * @param credentialManager manager of credentials
     * @param credentialKeyOrPublicIdentifier credential key or public identifier whose title should be used for credential title
     */
    public static String getCredentialTitle(CredentialManager credentialManager, String credentialKeyOrPublicIdentifier) {
		String credentialTitle = AppResourceManager.getString(R.string.main_credentialselector_text_notusingcredential);
		
		// A null or empty identifier keeps the "not using credential" text. An identifier with no
		// matching credential also keeps that text.
		if (credentialKeyOrPublicIdentifier != null && credentialKeyOrPublicIdentifier.length() > 0) {
			long credential = credentialManager.getCredentialByKeyOrPublicIdentifier(credentialKeyOrPublicIdentifier);
			
			if (credential != 0L) {
				credentialTitle = NVCredential.getTitle(credential);
				String publicIdentifier = NVCredential.getPublicIdentifier(credential);

				// An IBM i credential with no title falls back to its profile name.
				if ((credentialTitle == null || credentialTitle.length() == 0) &&
						CredentialType.fromInt(NVCredential.getType(credential)) == CredentialType.CREDENTIAL_TYPE_IBMI) {
					credentialTitle = NVCredential.getIBMIProfile(credential);
				}

				if (publicIdentifier != null && publicIdentifier.length() > 0) {
					// The title is built as "(" + id + ") " + title, for example "(ABC) Main".
					// With an empty title the result is "(ABC) ", which is not empty, so the "no
					// title" text is not used.
					credentialTitle = "(" + publicIdentifier + ") " + (credentialTitle != null ? credentialTitle : ""); 
				}

				// This applies only when there is neither a title nor a public identifier.
				if (credentialTitle == null || credentialTitle.length() == 0) {
					credentialTitle = AppResourceManager.getString(R.string.main_credentialselector_text_notitle);
				}
			}
		}
		
		return credentialTitle;
	}

    /**
     * Retrieve credential peer handle. Returns a credential handle or 0 for an invalid credential identifier. A credential identifier can be either credential key value or credential public identifier.
     * 
     * @param identifier to be searched for
     */
    public long getCredentialByKeyOrPublicIdentifier(String identifier) {
    	// A null identifier returns 0 without calling the native method. An identifier with no
    	// match also returns 0 from the native side.
    	if(identifier != null) {
    		return _getCredentialByKeyOrPublicIdentifier(mCppPeer.getCppObject(), identifier);
    	}
    	
    	return 0;
    }    

    /**
     * Store credential peer handle
     * 
     * @param credentialPeer handle of credential to be stored
     */    
    public void putCredential(long credentialPeer) {
    	_putCredential(mCppPeer.getCppObject(), credentialPeer);
    }

    /**
     * Remove credential
     * 
     * @param credentialPeer handle of credential to be removed
     */
    public void removeCredential(long credentialPeer) {
    	_removeCredential(mCppPeer.getCppObject(), credentialPeer);
    }
    
    /**
     * Retrieve a list of credential handles with allowed credential types. This function might output size of list 0.
     * 
     * @param credentialAllowedTypesList a list of allowed credential types, input
     */
    public long[] getAllCredentialsWithAllowedTypes(CredentialType[] credentialAllowedTypesList) {
    	// Types are passed to the native method as their int values. A null array or a null
    	// element throws here.
    	int[] credentialTypesList = new int[credentialAllowedTypesList.length];
    	
    	for (int i=0; i<credentialTypesList.length; i++) {
    		credentialTypesList[i] = credentialAllowedTypesList[i].toInt();
    	}
    	
    	return _getAllCredentialsWithAllowedTypes(mCppPeer.getCppObject(), credentialTypesList);
    }    
    
    /**
     * Store current collection to persistent storage
     */    
    public void saveChanges() {
    	_saveChanges(mCppPeer.getCppObject()); 
    }
    
    /**
     * Check if any credential from collection supports introspection but it is not valid anymore
     */    
    public boolean hasAnyInvalidCredentials() {
    	return _hasAnyInvalidCredentials(mCppPeer.getCppObject());
    }
    
    @Override
    public void dispose() {
    	if (mCppPeer != null) {
    		mCppPeer.dispose();
    	}
    }
    
	public static final native long _create();		
	public static final native long _getCredentialByKeyOrPublicIdentifier(long credentialManagerPeer, String identifier);	
	public static final native void _putCredential(long credentialManagerPeer, long credentialPeer);	
	public static final native void _removeCredential(long credentialManagerPeer, long credentialPeer);	
	public static final native long[] _getAllCredentialsWithAllowedTypes(long credentialManagerPeer, int[] credentialTypesList);
	public static final native void _saveChanges(long credentialManagerPeer);
	public static final native boolean _hasAnyInvalidCredentials(long credentialManagerPeer);

    /**
     * The C++ peer related to this code behind class
     */
	private CppObjectReference mCppPeer;
}
