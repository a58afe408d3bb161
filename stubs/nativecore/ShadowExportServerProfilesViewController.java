// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.ExportServerProfilesViewController.
package nativecore;

import android.net.Uri;

import com.obvavia.longrange.ExportServerProfilesViewController;
import com.obvavia.nativepeers.MailComposer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Exports server profiles as URLs of the form obvavia://serverprofiles?name=..&server=..&port=..
 * &ssl=..&schema=..&partition=..&language=..[&user=..][&password=..] (the IBM i user and
 * password), one URL for each profile or one for all (the fields repeated in the profiles' order),
 * and shares them as the text of a message.
 */
@Implements(ExportServerProfilesViewController.class)
public class ShadowExportServerProfilesViewController {
    /** The core's mail composer for exports, made at the first. */
    private static MailComposer composer;

    @Implementation
    protected static void _exportServerProfiles(long[] hServerProfilePtrs, boolean exportUsername, boolean exportPassword, boolean exportAsOneUrl) {
        List<String> urls = new ArrayList<>();
        Uri.Builder url = null;
        for (long handle : hServerProfilePtrs) {
            Profiles.Profile profile = Handles.get(handle, Profiles.Profile.class);
            if (url == null || !exportAsOneUrl)
                url = new Uri.Builder().scheme("obvavia").authority("serverprofiles");
            url.appendQueryParameter("name", profile.name).appendQueryParameter("server", profile.server)
                    .appendQueryParameter("port", String.valueOf(profile.port))
                    .appendQueryParameter("ssl", String.valueOf(profile.useSSL))
                    .appendQueryParameter("schema", profile.schema).appendQueryParameter("partition", profile.partition)
                    .appendQueryParameter("language", profile.language);
            if (exportUsername)
                url.appendQueryParameter("user", profile.ibmiUser);
            if (exportPassword)
                url.appendQueryParameter("password", profile.ibmiPassword);
            if (!exportAsOneUrl)
                urls.add(url.toString());
        }
        if (exportAsOneUrl && url != null)
            urls.add(url.toString());
        if (urls.isEmpty())
            return;
        if (composer == null || !Handles.exists(composer.peer()))
            composer = Java.newPeer(MailComposer.class, Handles.add(new Object()));
        Java.call(composer, "NI_show", null, null, null, "Server profiles", String.join("\n", urls), false, null, null);
    }
}
