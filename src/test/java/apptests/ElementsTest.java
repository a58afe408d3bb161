/*
 * Robolectric tests that open the Demo profile's forms through AppDriver, act on an element's
 * inner view the way a user would, and then check two things: the values the core's active form
 * keeps for that element, and the texts on the screen. The actions include touches, keyboard
 * commits, finger drags, gallery results and recordings. Elements are reached through
 * App.activeForm().element(id).peer, so every helper that looks one up must run after a form is
 * open. Some tests point the core at a temporary copy of the server folder through a system
 * property, and the @After method clears it. The picture tests run in native graphics mode so that
 * decoded bitmaps have real sizes and pixels.
 */
package apptests;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.obvavia.Application;
import com.obvavia.longrange.R;
import com.obvavia.longrange.forms.ElementViewInterface;
import com.obvavia.longrange.forms.ImageAnnotationEditor;
import com.obvavia.longrange.forms.TextViewBase;
import com.obvavia.ui.UIUtil;

import nativecore.App;
import nativecore.Core;
import nativecore.Element;
import nativecore.ShadowNVImageAnnotationFeature;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each kind of element shows what the definition gives it and hands the user's action to the core. */
@RunWith(RobolectricTestRunner.class)
public class ElementsTest {
    /**
     * Demo is chosen at start, so the main screen offers "Forms"; tap finds each entry by its
     * text, scrolling lists row by row if it has to.
     */
    static AppDriver open(String form) throws Exception {
        AppDriver app = AppDriver.startDemo();
        app.tap("Forms");
        app.tap(form);
        return app;
    }

    /**
     * Reads the form the core has active at the moment of the call, so after navigating to another
     * form the same id names that form's element or none.
     */
    static Element element(String id) {
        return App.activeForm().element(id);
    }

    /** Touches the input box and types the text on the keyboard. */
    static EditText type(String id, String text) {
        // The touch gives the box focus as a real tap would, and commitText then inserts at the
        // cursor as a soft keyboard does; the 1 leaves the cursor after the inserted text.
        EditText box = (EditText) element(id).peer.getInnerView();
        AppDriver.touch(box);
        box.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        return box;
    }

    @Test
    public void typedValuesReachTheCoreAndComeBackFormatted() throws Exception {
        AppDriver app = open("Text and choices");
        // Next on the name and count boxes moves on as the keyboard's key does; the price box gets
        // no key and keeps its focus until the checkbox is touched.
        type("name", "Ada").onEditorAction(EditorInfo.IME_ACTION_NEXT);
        type("count", "1234").onEditorAction(EditorInfo.IME_ACTION_NEXT);
        EditText price = type("price", "1234.5");
        AppDriver.touch(element("agree").peer.getInnerView());
        app.tap("Done");

        assertEquals("Ada", element("name").values.get("value"));
        assertEquals("1234", element("count").values.get("value"));
        assertEquals("1234.5", element("price").values.get("value"));
        assertEquals(true, element("agree").values.get("value"));
        // The core keeps "1234.5" but the box shows it grouped as "1,234.5" once it is left; the
        // count is likewise shown as "1,234".
        assertEquals("1,234.5", price.getText().toString());
        assertTrue(app.texts().containsAll(Arrays.asList("1,234", "Values kept")));
        // The "Values kept" text can itself be tapped, and the tap brings "Enter some values" onto
        // the screen.
        app.tap("Values kept");
        assertTrue(app.texts().contains("Enter some values"));
    }

    @Test
    public void datePickerAndDropDownSetTheirValues() throws Exception {
        AppDriver app = open("Text and choices");
        AppDriver.touch(element("due").peer.getInnerView());
        // DatePicker months count from 0, so 2 is March and the element shows "2024-03-15".
        UIUtil.findFirstChildOfType(app.screen(), DatePicker.class).updateDate(2024, 2, 15);
        app.tap("OK");
        Spinner colours = (Spinner) element("colour").peer.getInnerView();
        // The spinner's entries are matched by their shown text; the core then keeps the value
        // "B", not the label "Blue".
        for (int i = 0; i < colours.getCount(); i++)
            if (colours.getItemAtPosition(i).toString().equals("Blue"))
                colours.setSelection(i);
        // Spinner selection listeners are posted, so the main looper must run before the core's
        // value is read.
        AppDriver.idle();

        assertEquals("B", element("colour").values.get("value"));
        assertEquals(false, element("due").values.get("pickerOpen"));
        assertTrue(app.texts().containsAll(Arrays.asList("2024-03-15", "Blue")));
    }

    @Test
    public void searchKeyOpensTheSearchWithTheTypedText() throws Exception {
        AppDriver app = open("Text and choices");
        // The Search key opens a search screen that carries the typed text, shown as "Customers
        // matching: Smith".
        type("find", "Smith").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(app.texts().contains("Customers matching: Smith"));
    }

    @Test
    public void goKeyOfTheSecureBoxRunsItsAction() throws Exception {
        AppDriver app = open("Text and choices");
        EditText pin = type("pin", "1234");
        // The Go key both stores "1234" in the core and runs the box's action, which shows "PIN
        // entered"; the box masks what it shows.
        pin.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("1234", element("pin").values.get("value"));
        assertTrue(app.texts().contains("PIN entered"));
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /** A whole-number box took "." and refused "-". */
    @Test
    public void wholeNumberBoxTakesAMinusSignAndNoPoint() throws Exception {
        open("Text and choices");
        EditText count = type("count", "-5");
        // A point committed after "-5" is refused, so the text stays "-5".
        count.onCreateInputConnection(new EditorInfo()).commitText(".", 1);
        assertEquals("-5", count.getText().toString());
    }

    @Test
    public void numberBoxRefusesTextThatIsNoNumber() throws Exception {
        AppDriver app = open("Text and choices");
        EditText count = type("count", "12");
        // A minus after "12" would give "12-", which is no number, so it is refused.
        count.onCreateInputConnection(new EditorInfo()).commitText("-", 1);
        assertEquals("12", count.getText().toString());
        app.tap("Done");
        // type with empty text leaves "12" in place; replacing both characters through the
        // Editable puts a lone "-" in the box, which is still no number, so Done leaves the core's
        // "12".
        type("count", "").getText().replace(0, 2, "-");
        app.tap("Done");
        assertEquals("12", element("count").values.get("value"));
    }

    /** A checkbox built before any label had no default text appearance to fall back on. */
    @Test
    public void checkboxBuiltBeforeAnyLabelShows() throws Exception {
        // The static is cleared before the app starts, so the checkbox is built while it is null,
        // as when no label has been built yet.
        Field appearance = TextViewBase.class.getDeclaredField("mDefaultAppearance");
        appearance.setAccessible(true);
        appearance.set(null, null);
        AppDriver app = open("Text and choices");
        assertTrue(app.texts().contains("I agree"));
    }

    /** The grid container of the form parts' Details tab: its inner view. */
    static ViewGroup grid() throws Exception {
        // Also used just for its side effect of opening "Form parts" on its Details tab.
        AppDriver app = open("Form parts");
        app.tap("Details");
        return (ViewGroup) element("grid").peer.getInnerView();
    }

    /** Each grid line was laid out as wide as its end's x and as high as its end's y. */
    @Test
    public void gridLinesAreDrawnOneDpThick() throws Exception {
        ViewGroup grid = grid();
        // The cast truncates the pixel size so that it compares with the whole-pixel sizes the
        // lines are laid out at.
        int dp = (int) Application.convertDpToPixel(1);
        List<View> lines = new ArrayList<>();
        // Children that are not element views are the grid's lines; two are expected, the first a
        // horizontal line one dp high and the second a vertical line one dp wide.
        for (int i = 0; i < grid.getChildCount(); i++)
            if (!(grid.getChildAt(i) instanceof ElementViewInterface))
                lines.add(grid.getChildAt(i));
        assertEquals(2, lines.size());
        assertEquals(dp, lines.get(0).getHeight());
        assertEquals(dp, lines.get(1).getWidth());
    }

    @Test
    public void containerScrollsAndZoomsWithTheFingers() throws Exception {
        ViewGroup grid = grid();
        // One finger moving up from y 120 to y 10 scrolls the content down, so scrollY becomes
        // positive.
        drag(grid, new float[][] {{100, 120}}, new float[][] {{100, 10}});
        assertTrue(grid.getScrollY() > 0);
        // Two fingers spread from 180 px apart (x 80 and 260) to 290 px apart (x 10 and 300), a
        // pinch-out that must raise the scale above 1.
        drag(grid, new float[][] {{80, 70}, {260, 70}}, new float[][] {{10, 70}, {300, 70}});
        assertTrue(grid.getScaleX() > 1);
    }

    /** Moves the fingers in steps from where they go down to where they go up. */
    static void drag(View view, float[][] from, float[][] to) {
        // Every event shares this down time; each later event time is an offset from it, so the
        // gesture lasts 240 ms of event time.
        long time = SystemClock.uptimeMillis();
        int fingers = from.length;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = from[i][0];
            coords[i].y = from[i][1];
        }
        // ACTION_DOWN is sent with a pointer count of 1, so only the first finger is down at
        // first.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        if (fingers > 1)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int step = 1; step <= 10; step++) {
            for (int i = 0; i < fingers; i++) {
                // Each step moves every finger a tenth of the way, e.g. y from 120 to 10 at step 5
                // is 120 + (10 - 120) * 5 / 10 = 65; step 10 lands exactly on the end point.
                coords[i].x = from[i][0] + (to[i][0] - from[i][0]) * step / 10;
                coords[i].y = from[i][1] + (to[i][1] - from[i][1]) * step / 10;
            }
            // Moves come 20 ms apart, the last one at 200 ms, before the pointer-up at 220 ms and
            // the up at 240 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        if (fingers > 1)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // With a pointer count of 1, the final ACTION_UP lifts the first finger after the second
        // has gone.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 240, MotionEvent.ACTION_UP, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Runs whatever the gesture posted, such as scroll or zoom updates, before the caller
        // checks the view.
        AppDriver.idle();
    }

    /** A closed form's text boxes no longer listen for the app's pause. */
    @Test
    public void closingAFormLetsGoOfItsTextBoxes() throws Exception {
        AppDriver app = AppDriver.startDemo();
        app.tap("Forms");
        // The list is fetched once; the check relies on the same list object being changed in
        // place as observers are added and removed.
        List<?> observers = (List<?>) AppDriver.getStatic("com.obvavia.Notification", "observers");
        int onTheMenu = observers.size();
        app.tap("Text and choices");
        app.back();
        // Opening the form and going back must leave exactly as many observers as the Forms menu
        // had.
        assertEquals(onTheMenu, observers.size());
    }

    /** The padding made for a border stayed when the border was taken away. */
    @Test
    public void borderTakenAwayLeavesNoPaddingForIt() throws Exception {
        grid();
        View frame = element("grid").peer.getOuterView();
        // While the border is present the outer view is scrolled by 3 px; after the touch it must
        // be back at 0.
        assertEquals(3, frame.getScrollX());
        AppDriver.touch(element("removeBorder").peer.getInnerView());
        assertEquals(0, frame.getScrollX());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureFromTheGalleryBecomesTheImagesMediaWithAThumbnail() throws Exception {
        AppDriver app = open("Pictures");
        AppDriver.touch(element("photo").peer.getInnerView());
        // Touching the photo opens its screen, and this menu entry starts the gallery request that
        // pickFromGallery then answers.
        app.menu("Pick from gallery");
        pickFromGallery(app, "stubs/server/images/sample.png");
        app.menu("Done");

        String media = (String) element("photo").values.get("media");
        String thumbnail = (String) element("photo").values.get("thumbnail");
        // The media and the thumbnail are files the app wrote, decoded here to check their widths
        // of 96 and 48 px.
        assertEquals(96, BitmapFactory.decodeFile(media).getWidth());
        assertEquals(48, BitmapFactory.decodeFile(thumbnail).getWidth());
    }

    /** The gallery app hands back the picture the user chose. */
    static void pickFromGallery(AppDriver app, String file) throws Exception {
        Uri picked = Uri.parse("content://media/external/images/1");
        // The app's resolver hands this file's stream back when the picked content URI is opened.
        shadowOf(app.activity.getContentResolver()).registerInputStream(picked, new FileInputStream(file));
        ShadowActivity activity = shadowOf(app.activity);
        // The app's request is read back and passed to receiveResult, so the result reaches the
        // app with the request code it asked with.
        Intent request = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        activity.receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        AppDriver.idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawingOnAnImageIsKeptApartWhenTheFormsCommandRuns() throws Exception {
        AppDriver app = open("Pictures");
        View board = UIUtil.findFirstChildOfType(element("sketch").peer.getInnerView(),
                ImageAnnotationEditor.class);
        // One finger draws from (10, 10) to (150, 100) on the editor.
        drag(board, new float[][] {{10, 10}}, new float[][] {{150, 100}});
        app.tap("Keep drawings");

        String drawing = ((ShadowNVImageAnnotationFeature.Annotation) element("sketch").feature).imagePath;
        Bitmap bitmap = BitmapFactory.decodeFile(drawing);
        assertEquals(96, bitmap.getWidth());
        // The OR sets full alpha, so only the pixel's colour is compared with blue; the pixel at
        // (90, 5) must be fully transparent, that is 0.
        assertEquals(Color.BLUE, bitmap.getPixel(48, 32) | 0xFF000000);
        assertEquals(0, bitmap.getPixel(90, 5));
        assertTrue(app.texts().contains("Drawings kept"));
    }

    /** Opens the sound form's clip, records and stops: the recorder and player are Robolectric's. */
    static AppDriver recordOnTheClip() throws Exception {
        // Every source is reported as lasting 2500 ms with no preparation delay, which the clip
        // shows as "Length: 2.5".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        AppDriver app = open("Sound and speech");
        AppDriver.touch(element("memo").peer.getInnerView());
        app.screen().findViewById(R.id.record).performClick();
        // Advancing the main looper's clock by two seconds lets the recording's posted work and
        // timers run between the taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app.screen().findViewById(R.id.stop).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return app;
    }

    @Test
    public void recordingAndLabelAreSavedAsTheClipsMedia() throws Exception {
        AppDriver app = recordOnTheClip();
        ((EditText) app.screen().findViewById(R.id.soundclip_label_textbox)).setText("Meeting");
        assertTrue(app.texts().contains("Length: 2.5"));
        app.tap("Save");

        assertEquals("Meeting", element("memo").values.get("label"));
        assertTrue(new File((String) element("memo").values.get("media")).isFile());
        assertTrue(app.texts().contains("Meeting"));
    }

    /** The level bar stayed on screen after a recording stopped. */
    @Test
    public void levelBarGoesWhenTheRecordingStops() throws Exception {
        AppDriver app = recordOnTheClip();
        assertEquals(View.GONE, app.screen().findViewById(R.id.soundclip_indicator).getVisibility());
        // not left open: the clip's finalizer would close it off the main thread in a later test
        app.tap("Discard");
    }

    /** A copy of the server's stand-in for the test to change, as the server the app talks to. */
    static Path serverCopy() throws Exception {
        Path from = Paths.get("stubs/server");
        Path to = Files.createTempDirectory("server");
        // Files.walk lists the root first and each folder before what it holds, so folders exist
        // before their files are copied; the root maps to an empty relative path, so it is copied
        // onto the new temporary folder itself.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        // From here on the core reads and writes this copy rather than stubs/server, so a test can
        // change the server's files.
        System.setProperty(Core.SERVER_FOLDER_PROPERTY, to.toString());
        return to;
    }

    @After
    public void useTheServersStandIn() {
        // A test that copied the server leaves the property set, so it is cleared for the next
        // test.
        System.clearProperty(Core.SERVER_FOLDER_PROPERTY);
    }

    @Test
    public void documentsComeFromTheServerAndGoBackToIt() throws Exception {
        Path server = serverCopy();
        AppDriver app = open("Documents");
        app.tap("Reports");
        assertTrue(app.texts().containsAll(Arrays.asList("/Reports", "Q1.txt", "figures.csv")));
        // The first Button inside the library element is clicked, and the looper is run so that
        // its result shows before the next tap.
        UIUtil.findFirstChildOfType(element("library").peer.getInnerView(), Button.class).performClick();
        AppDriver.idle();
        app.tap("Welcome.txt");
        EditText note = UIUtil.findFirstChildOfType(app.screen(), EditText.class);
        // Saving, synchronising and uploading all must write the edited text back into the copied
        // server's file.
        assertEquals("Welcome to the document library.\n", note.getText().toString());
        note.getText().insert(0, "Read me. ");
        app.tap("Save");
        app.tap("Synchronise");
        app.tap("Upload all");

        assertEquals("Read me. Welcome to the document library.\n",
                new String(Files.readAllBytes(server.resolve("documents/Welcome.txt"))));
        assertTrue(app.texts().contains("Welcome.txt"));
    }

    @Test
    public void folderTheServerLacksIsReported() throws Exception {
        serverCopy();
        AppDriver app = open("Documents");
        app.tap("New");
        // The folder is made in the app only; opening it asks the server, which has no such
        // folder, and the app shows that.
        app.tap("New folder");
        UIUtil.findFirstChildOfType(app.screen(), EditText.class).setText("Drafts");
        app.tap("OK");
        app.tap("Drafts");
        assertTrue(app.texts().contains("The server has no folder /Drafts"));
    }
}
