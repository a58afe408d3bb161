// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.NVImageAnnotationFeature.
package nativecore;

import com.obvavia.longrange.forms.NVImageAnnotationFeature;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** An image's annotation feature, from its "annotation" in the definition. */
@Implements(NVImageAnnotationFeature.class)
public class ShadowNVImageAnnotationFeature {
    /** The feature: how the user draws on the image, and the drawing kept apart from it. */
    public static final class Annotation {
        final boolean inplace;
        final boolean merge;
        final int color;
        final int width;
        /** The drawing's file, when it is kept apart from the image; null when none. */
        public String imagePath;

        Annotation(JSONObject json) {
            inplace = json.optBoolean("inplace");
            merge = json.optBoolean("merge");
            color = json.optInt("color", 0xFFFF0000);
            width = json.optInt("width", 5);
        }
    }

    private static Annotation annotation(long handle) {
        return Handles.get(handle, Annotation.class);
    }

    @Implementation
    protected static boolean getInplaceEdit(long nativeInstance) {
        return annotation(nativeInstance).inplace;
    }

    @Implementation
    protected static boolean getMergeWithImage(long nativeInstance) {
        return annotation(nativeInstance).merge;
    }

    @Implementation
    protected static int getStrokeColor(long nativeInstance) {
        return annotation(nativeInstance).color;
    }

    @Implementation
    protected static int getStrokeWidth(long nativeInstance) {
        return annotation(nativeInstance).width;
    }

    @Implementation
    protected static String getImagePath(long nativeInstance) {
        return annotation(nativeInstance).imagePath;
    }
}
