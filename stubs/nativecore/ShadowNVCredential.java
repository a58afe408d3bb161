// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.NVCredential.
package nativecore;

import com.obvavia.longrange.NVCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NVCredential.class)
public class ShadowNVCredential {
    private static Credentials.Credential credential(long handle) {
        return Handles.get(handle, Credentials.Credential.class);
    }

    /** A new IBM i credential, not in the store until it is put there. */
    @Implementation
    protected static long createIBMICredential() {
        return Handles.add(new Credentials.Credential());
    }

    @Implementation
    protected static boolean isDetailsValid(long credential) {
        return credential(credential).isValid();
    }

    @Implementation
    protected static String getKey(long credentialPeer) {
        return credential(credentialPeer).key;
    }

    @Implementation
    protected static int getType(long credentialPeer) {
        return credential(credentialPeer).type;
    }

    @Implementation
    protected static String getTitle(long credentialPeer) {
        return credential(credentialPeer).title;
    }

    @Implementation
    protected static void setTitle(long credentialPeer, String title) {
        credential(credentialPeer).title = title;
    }

    @Implementation
    protected static String getDescription(long credentialPeer) {
        return credential(credentialPeer).description;
    }

    @Implementation
    protected static void setDescription(long credentialPeer, String description) {
        credential(credentialPeer).description = description;
    }

    @Implementation
    protected static String getPublicIdentifier(long credentialPeer) {
        return credential(credentialPeer).publicIdentifier;
    }

    @Implementation
    protected static void setPublicIdentifier(long credentialPeer, String username) {
        credential(credentialPeer).publicIdentifier = username;
    }

    @Implementation
    protected static String getIBMIProfile(long credentialPeer) {
        return credential(credentialPeer).profile;
    }

    @Implementation
    protected static void setIBMIProfile(long credentialPeer, String username) {
        credential(credentialPeer).profile = username;
    }

    @Implementation
    protected static String getIBMIPassword(long credentialPeer) {
        return credential(credentialPeer).password;
    }

    @Implementation
    protected static void setIBMIPassword(long credentialPeer, String password) {
        credential(credentialPeer).password = password;
    }

    @Implementation
    protected static String[] getIBMIHosts(long credentialPeer) {
        return credential(credentialPeer).hosts.clone();
    }

    @Implementation
    protected static void setIBMIHosts(long credentialPeer, String[] hosts) {
        credential(credentialPeer).hosts = hosts.clone();
    }

    /** Whether the host is one of the credential's; on a full-match miss the core warns the user. */
    @Implementation
    protected static boolean verifyHostMatch(long credentialPeer, String host, boolean fullMatch) {
        boolean matches = credential(credentialPeer).matches(host, fullMatch);
        if (!matches && fullMatch)
            Java.callStatic("com.obvavia.ui.UIUtil", "showMessage", Core.text("main_credential_errormessage_hostdoesnotmatch"));
        return matches;
    }
}
