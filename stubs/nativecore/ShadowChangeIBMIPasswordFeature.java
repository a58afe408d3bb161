// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.appfeatures.ChangeIBMIPasswordFeature.
package nativecore;

import com.obvavia.longrange.appfeatures.ChangeIBMIPasswordFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Changes a server profile's IBM i password: the feature shows its dialog, the IBM i host's
 * stand-in answers the change (the two new passwords must agree, and the user profile and current
 * password must sign on),
 * and when the dialog goes the profile takes the new password if asked to. The feature's handle
 * is kept from run until its finished callback has run.
 */
@Implements(ChangeIBMIPasswordFeature.class)
public class ShadowChangeIBMIPasswordFeature {
    @RealObject
    private ChangeIBMIPasswordFeature real;

    private static final class Change {
        String userProfile;
        boolean useDefaultUserProfile;
        boolean updateLocalSettings;
        boolean showMessage;
        Profiles.Profile profile;
        Object callback;
        String newPassword;
    }

    private static Change change(long peer) {
        return Handles.get(peer, Change.class);
    }

    @Implementation
    protected static long createNew() {
        return Handles.add(new Change());
    }

    @Implementation
    protected static void setUserProfile(long peer, String userProfile) {
        change(peer).userProfile = userProfile;
    }

    @Implementation
    protected static void setUseDefaultUserProfileIfNotSpecified(long peer, boolean value) {
        change(peer).useDefaultUserProfile = value;
    }

    @Implementation
    protected static void setProfileEnvironmentByServerProfile(long peer, long serverProfile) {
        change(peer).profile = Handles.get(serverProfile, Profiles.Profile.class);
    }

    @Implementation
    protected static void setUpdateLocalSettingsWithNewPassword(long peer, boolean value) {
        change(peer).updateLocalSettings = value;
    }

    @Implementation
    protected static void setShowMessageWhenPasswordSuccessfullyChanged(long peer, boolean value) {
        change(peer).showMessage = value;
    }

    /** Shows the dialog, with the profile's IBM i user when none was given and that is asked for. */
    @Implementation
    protected static void run(long peer, Object callback) {
        Change change = change(peer);
        change.callback = callback;
        Handles.retain(peer);
        String user = change.userProfile;
        if (user.isEmpty() && change.useDefaultUserProfile)
            user = change.profile.ibmiUser;
        Java.call(Java.newPeer(ChangeIBMIPasswordFeature.class, peer), "NI_presentUI", user);
    }

    /** The IBM i host's answer. */
    @Implementation
    protected void _changeProfilePassword(long peerHandle, String userProfile, String currentPassword,
            String newPassword1, String newPassword2) {
        Change change = change(peerHandle);
        String message = null;
        if (!newPassword1.equals(newPassword2))
            message = "The new password and its confirmation do not match.";
        else if ((message = IBMiHost.changePassword(userProfile, currentPassword, newPassword1)) == null)
            change.newPassword = newPassword1;
        Java.call(real, "NI_onChangeProfilePasswordFinished", message == null, message != null ? message : "");
    }

    @Implementation
    protected void _onDismissed(long peer, boolean changed) {
        Change change = change(peer);
        if (changed && change.updateLocalSettings)
            change.profile.ibmiPassword = change.newPassword;
        if (changed && change.showMessage)
            Java.callStatic("com.obvavia.ui.UIUtil", "showMessage", "The IBM i password has been changed.");
        Java.callStatic(ChangeIBMIPasswordFeature.class, "NI_onChangeIBMIPasswordFeatureFinished", change.callback);
        Handles.release(peer);
    }
}
