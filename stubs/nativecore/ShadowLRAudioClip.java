// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.LRAudioClip.
package nativecore;

import com.obvavia.longrange.forms.LRAudioClip;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * An audio clip: its label and its recording ("media"), both kept as the user saves them; the
 * longest recording in seconds ("duration", 0 no limit) and the recorder's compression level and
 * level-bar bands ("recorder": [level, percent, colour, ...]).
 */
@Implements(LRAudioClip.class)
public class ShadowLRAudioClip extends ShadowLRElement {
    @Implementation
    protected String _getLabel(long pAudioClipHandle) {
        return element(pAudioClipHandle).text("label");
    }

    @Implementation
    protected void _setLabel(long pAudioClipHandle, String pLabel) {
        element(pAudioClipHandle).values.put("label", pLabel);
    }

    @Implementation
    protected String _getMedia(long pAudioClipHandle) {
        return (String) element(pAudioClipHandle).values.get("media");
    }

    @Implementation
    protected void _setMedia(long pAudioClipHandle, String pMedia) {
        element(pAudioClipHandle).values.put("media", pMedia);
    }

    @Implementation
    protected boolean _initiateDownloadAudioClipIfRequired(long pAudioClipHandle) {
        return false;
    }

    @Implementation
    protected int _getRecordingDuration(long pAudioClipHandle) {
        return element(pAudioClipHandle).def.optInt("duration");
    }

    @Implementation
    protected int[] _getRecorderFeature(long pAudioClipHandle) {
        JSONArray recorder = element(pAudioClipHandle).def.optJSONArray("recorder");
        if (recorder == null)
            return null;
        int[] values = new int[recorder.length()];
        for (int i = 0; i < values.length; i++)
            values[i] = recorder.optInt(i);
        return values;
    }
}
