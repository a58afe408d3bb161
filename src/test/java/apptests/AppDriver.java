package apptests;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obvavia.ui.Activity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the launcher does, for tests: a new process (the app's "done once" flags and
 * notification observers are class state that would carry over from the previous test), the
 * permissions granted, the launcher activity started; then finds views by their text and taps them.
 */
public final class AppDriver {
    public ActivityController<Activity> controller;
    public Activity activity;

    /** Starts the app; with a profile id, that profile is already chosen, as after an earlier run. */
    public static AppDriver start(Integer profile, String url) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        if (profile != null)
            Files.write(new File(app.getFilesDir(), "obvavia-core.json").toPath(),
                    ("{\"profiles\": {\"current\": " + profile + "}}").getBytes(StandardCharsets.UTF_8));
        AppDriver driver = new AppDriver();
        driver.launch(url);
        return driver;
    }

    /** Starts the app with the builtin Demo profile chosen: the demo application's main screen. */
    public static AppDriver startDemo() throws Exception {
        return start(1, null);
    }

    private void launch(String url) throws Exception {
        freshProcess();
        android.app.Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        Intent intent = new Intent(app, Activity.class);
        if (url != null)
            intent.setData(Uri.parse(url));
        controller = Robolectric.buildActivity(Activity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /** Ends the activity and the process, and starts the app again on what it saved. */
    public void restart() throws Exception {
        controller.pause().stop().destroy();
        idle();
        launch(null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void freshProcess() throws Exception {
        setStatic("com.obvavia.ui.Activity", "mHasDoneOneTimeInitialization", false);
        setStatic("com.obvavia.Application", "mHasDoneOneTimeInitialisation", false);
        setStatic("com.obvavia.Application", "mMainActivity", null);
        setStatic("com.obvavia.longrange.MainViewController", "mHasDoneOneTimeInit", false);
        ((List<?>) getStatic("com.obvavia.Notification", "observers")).clear();
        ((List<?>) getStatic("com.obvavia.ui.CommonDialog", "mDialogList")).clear();
    }

    private static Field field(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void setStatic(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    private static Object getStatic(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    /** The activity's screen, or the dialog on top of it when one shows. */
    public View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The visible texts on the screen, in order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(screen(), texts, null);
        return texts;
    }

    /** The visible view showing exactly the text, or null. */
    public View find(String text) {
        List<View> found = new ArrayList<>();
        collect(screen(), new ArrayList<>(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()) && found.add(v));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Taps the visible view with the text: its row in a list, or the nearest clickable view around it. */
    public void tap(String text) {
        View view = seek(text);
        if (view == null)
            throw new AssertionError("no \"" + text + "\" on the screen: " + texts());
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        while (!view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /**
     * The visible view showing the text, after scrolling the lists on the screen row by row until
     * one does; null when none does.
     */
    public View seek(String text) {
        if (find(text) != null)
            return find(text);
        List<View> lists = new ArrayList<>();
        collect(screen(), new ArrayList<>(), v -> v instanceof AbsListView && lists.add(v));
        for (View list : lists) {
            for (int row = 0; row < ((AbsListView) list).getCount(); row++) {
                ((AbsListView) list).setSelection(row);
                idle();
                View view = find(text);
                if (view != null)
                    return view;
            }
        }
        return null;
    }

    /** Touches the visible view with the text as a finger would: down and up at its middle. */
    public void touch(String text) {
        View view = find(text);
        if (view == null)
            throw new AssertionError("no \"" + text + "\" on the screen: " + texts());
        touch(view);
    }

    public static void touch(View view) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Chooses the action bar's item with the title, shown or in its overflow. */
    public void menu(String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onOptionsItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no \"" + title + "\" in the action bar");
    }

    private static void collect(View view, List<String> texts, java.util.function.Predicate<View> test) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (test != null)
            test.test(view);
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts, test);
    }
}
