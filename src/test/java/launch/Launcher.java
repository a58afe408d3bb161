/*
 * Runs the app's launcher activity under Robolectric and reports what it shows. start() sets up
 * permissions, an optional saved profile file and an optional link on the intent before building
 * the activity, so they are in place when it is created. It then drains the main looper so posted
 * work finishes before anything is read. printTexts walks the activity window and any showing
 * dialog, and writePicture draws both into one bitmap.
 */
package launch;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.obvavia.ui.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would: grants the permissions it asks for, builds, starts and shows
 * its launcher activity, lets the main thread run, prints the texts on the screen and writes a
 * picture of it to target/screen.png.
 *
 * Options: -Dlaunch.profile=ID starts with that server profile already chosen (the builtin "Demo"
 * profile is 1), as after an earlier run; -Dlaunch.url=URL starts from a link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Without GET_PERMISSIONS, requestedPermissions stays null.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // After this, permission checks in the app report every requested permission as granted.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        String profile = System.getProperty("launch.profile");
        // Integer.parseInt makes a non-numeric value throw and fail the run; -Dlaunch.profile=1
        // writes {"profiles": {"current": 1}}.
        if (profile != null)
            Files.write(new File(app.getFilesDir(), "obvavia-core.json").toPath(),
                    ("{\"profiles\": {\"current\": " + Integer.parseInt(profile) + "}}").getBytes(StandardCharsets.UTF_8));

        Intent intent = new Intent(app, Activity.class);
        String url = System.getProperty("launch.url");
        if (url != null)
            intent.setData(Uri.parse(url));
        // setup() runs create, start, postCreate, resume and visible, so the decor view is
        // attached and laid out.
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        // Runs the tasks already posted to the main looper, such as handler posts made during
        // setup.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        printTexts(screen);
        // This is the most recently created dialog, which may already be dismissed, hence the
        // isShowing checks.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        writePicture(screen, dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null);
    }

    /**
     * Depth-first, so texts print in child order; an invisible or gone view skips its whole
     * subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    private static void writePicture(View screen, View dialog) throws Exception {
        // The size comes from layout; a zero width or height makes createBitmap throw.
        int width = screen.getWidth();
        int height = screen.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            // Alpha 100 of 255 dims the screen behind the dialog.
            canvas.drawColor(Color.argb(100, 0, 0, 0));
            canvas.save();
            // Centers the dialog: on a 480×800 screen a 400×200 dialog moves by 40, 300; restore()
            // then undoes the shift.
            canvas.translate((width - dialog.getWidth()) / 2f, (height - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }
}
