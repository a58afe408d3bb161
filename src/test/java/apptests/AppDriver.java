package apptests;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.obvavia.ui.Activity;
import com.obvavia.ui.Toolbar;

import org.json.JSONObject;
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

    /** Starts the app on a store file holding the JSON (the core's sections), as after an earlier run. */
    public static AppDriver startWith(String store) throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "obvavia-core.json").toPath(),
                store.getBytes(StandardCharsets.UTF_8));
        return start(null, null);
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

    /**
     * Makes the server's stand-in send this definition for schema "demo" (the Demo profile's),
     * instead of stubs/server/demo.json, until the test ends.
     */
    public static void serveDemo(String definition) throws Exception {
        File folder = Files.createTempDirectory("server").toFile();
        Files.write(new File(folder, "demo.json").toPath(), definition.getBytes(StandardCharsets.UTF_8));
        System.setProperty(nativecore.Core.SERVER_FOLDER_PROPERTY, folder.getPath());
    }

    /** Back to stubs/server; for a test's @After. */
    public static void serveStubs() {
        System.clearProperty(nativecore.Core.SERVER_FOLDER_PROPERTY);
    }

    /** What the core's stand-in keeps, as its JSON file holds it. */
    public static JSONObject stored() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "obvavia-core.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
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

    static Object getStatic(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    /** The activity's screen, or the last shown dialog still on top of it. */
    public View screen() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing())
                return dialogs.get(i).getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    /** Taps the visible toolbar button that shows the image (a drawable resource id). */
    public void tapIcon(int image) {
        List<View> found = new ArrayList<>();
        collect(screen(), new ArrayList<>(), v -> v.getTag() instanceof Toolbar.Item
                && ((Toolbar.Item) v.getTag()).getImageResourceId() == image && found.add(v));
        if (found.isEmpty())
            throw new AssertionError("no button with image " + image + " on the screen: " + texts());
        found.get(0).performClick();
        idle();
    }

    /** Types the text into the visible field with the id, in place of what it held. */
    public void type(int id, String text) {
        ((TextView) screen().findViewById(id)).setText(text);
        idle();
    }

    /** The visible texts on the screen, in order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(screen(), texts, null);
        return texts;
    }

    /** The visible view showing exactly the text (an icon-only toolbar button by its item's text), or null. */
    public View find(String text) {
        List<View> found = new ArrayList<>();
        collect(screen(), new ArrayList<>(), v -> text.equals(label(v)) && found.add(v));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first visible view of the type, or null. */
    public <T extends View> T find(Class<T> type) {
        List<View> found = new ArrayList<>();
        collect(screen(), new ArrayList<>(), v -> type.isInstance(v) && found.add(v));
        return found.isEmpty() ? null : type.cast(found.get(0));
    }

    private static String label(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            return ((TextView) view).getText().toString();
        return view.getTag() instanceof Toolbar.Item ? ((Toolbar.Item) view.getTag()).getText() : null;
    }

    /** Types the text into the first text field after the label (a dialog's title, a field's caption). */
    public void type(String label, String text) {
        List<View> views = new ArrayList<>();
        collect(screen(), new ArrayList<>(), views::add);
        int at = views.indexOf(find(label));
        for (int i = at; at >= 0 && i < views.size(); i++) {
            if (views.get(i) instanceof EditText) {
                ((EditText) views.get(i)).setText(text);
                idle();
                return;
            }
        }
        throw new AssertionError("no text field after \"" + label + "\": " + texts());
    }

    /** Taps the check box of the list row showing the text. */
    public void toggle(String text) {
        List<View> boxes = new ArrayList<>();
        collect(row(text), new ArrayList<>(), v -> v instanceof CompoundButton && boxes.add(v));
        boxes.get(0).performClick();
        idle();
    }

    /** Long-presses the list row showing the text. */
    public void longPress(String text) {
        View row = row(text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        idle();
    }

    private View row(String text) {
        View row = find(text);
        while (row != null && !(row.getParent() instanceof AdapterView))
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        if (row == null)
            throw new AssertionError("no row \"" + text + "\" on the screen: " + texts());
        return row;
    }

    /** Taps the action bar's item of the id, as the user does. */
    public void tapAction(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** The device's Back button. */
    public void back() {
        activity.onBackPressed();
        idle();
    }

    /** Taps the visible view with the text: its row in a list, or the nearest clickable view around it. */
    public void tap(String text) {
        tap(seek(text), text);
    }

    /** Taps the last view with the text, e.g. a settings row under a section header of the same text. */
    public void tapLast(String text) {
        List<View> found = new ArrayList<>();
        collect(screen(), new ArrayList<>(), v -> text.equals(label(v)) && found.add(v));
        tap(found.isEmpty() ? null : found.get(found.size() - 1), text);
    }

    private void tap(View view, String text) {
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
        touch(view);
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

    /**
     * A finger down and up in the middle of the view, as its window hands it on: to the nearest
     * view around it that takes taps, at the view's place there.
     */
    public static void touch(View view) {
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A finger down and up at the point of the view, handed on as touch(View) does. */
    public static void touch(View view, float x, float y) {
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View)
            target = (View) target.getParent();
        int[] at = new int[2];
        int[] targetAt = new int[2];
        view.getLocationInWindow(at);
        target.getLocationInWindow(targetAt);
        x += at[0] - targetAt[0];
        y += at[1] - targetAt[1];
        long time = android.os.SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void collect(View view, List<String> texts, java.util.function.Predicate<View> test) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (test != null)
            test.test(view);
        String label = label(view);
        if (label != null && !label.isEmpty())
            texts.add(label);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts, test);
    }
}
