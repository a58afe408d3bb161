// Stand-in for the native library "ObvaviaMobileFramework": a script's saving of a photo or video to the device's library.
package nativecore.features;

import com.obvavia.nativepeers.MediaLibrary;

import nativecore.Definition;
import nativecore.DevicePeer;
import nativecore.Feature;
import nativecore.Form;
import nativecore.Java;

import org.json.JSONObject;

import java.io.File;

/** Copies the app's resource "photo" (or "video") to the device's photo (or video) library. */
public final class SaveToLibrary implements Feature {
    @Override
    public void run(JSONObject args, Form form) {
        boolean video = args.has("video");
        String name = args.optString(video ? "video" : "photo");
        DevicePeer library = DevicePeer.start(form, args, MediaLibrary.class);
        Java.call(library.peer, video ? "NI_copyToVideoLibrary" : "NI_copyToPhotoLibrary", new File(Definition.resourceFolder(), name).getPath());
        library.release();
        DevicePeer.show(form, "Saved " + name + " to the " + (video ? "video" : "photo") + " library");
    }
}
