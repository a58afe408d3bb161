// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.CredentialManager.
package nativecore;

import com.obvavia.longrange.CredentialManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Every manager works on the one credential store (Credentials). */
@Implements(CredentialManager.class)
public class ShadowCredentialManager {
    private static Credentials.Credential credential(long handle) {
        return Handles.get(handle, Credentials.Credential.class);
    }

    @Implementation
    protected static long _create() {
        return Handles.add(new Credentials.Manager());
    }

    @Implementation
    protected static long _getCredentialByKeyOrPublicIdentifier(long credentialManagerPeer, String identifier) {
        return Handles.handleOf(Credentials.get().find(identifier));
    }

    @Implementation
    protected static void _putCredential(long credentialManagerPeer, long credentialPeer) {
        Credentials.get().put(credential(credentialPeer));
    }

    @Implementation
    protected static void _removeCredential(long credentialManagerPeer, long credentialPeer) {
        Credentials.get().remove(credential(credentialPeer));
    }

    @Implementation
    protected static long[] _getAllCredentialsWithAllowedTypes(long credentialManagerPeer, int[] credentialTypesList) {
        List<Long> found = new ArrayList<>();
        for (Credentials.Credential credential : Credentials.get().all())
            for (int type : credentialTypesList)
                if (credential.type == type)
                    found.add(Handles.handOut(credential));
        long[] handles = new long[found.size()];
        for (int i = 0; i < handles.length; i++)
            handles[i] = found.get(i);
        return handles;
    }

    @Implementation
    protected static void _saveChanges(long credentialManagerPeer) {
        Store.save();
    }

    @Implementation
    protected static boolean _hasAnyInvalidCredentials(long credentialManagerPeer) {
        for (Credentials.Credential credential : Credentials.get().all())
            if (!credential.isValid())
                return true;
        return false;
    }
}
