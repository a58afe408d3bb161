package apptests;

import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvavia.ui.UIUtil;

import nativecore.App;
import nativecore.Element;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J20: each kind of element shows what the definition gives it and hands the user's action to the core. */
@RunWith(RobolectricTestRunner.class)
public class ElementsTest {
    static AppDriver open(String form) throws Exception {
        AppDriver app = AppDriver.startDemo();
        app.tap("Forms");
        app.tap(form);
        return app;
    }

    static Element element(String id) {
        return App.activeForm().element(id);
    }

    /** Touches the input box and types the text on the keyboard. */
    static EditText type(String id, String text) {
        EditText box = (EditText) element(id).peer.getInnerView();
        AppDriver.touch(box);
        box.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        return box;
    }

    @Test
    public void typedValuesReachTheCoreAndComeBackFormatted() throws Exception {
        AppDriver app = open("Text and choices");
        type("name", "Ada").onEditorAction(EditorInfo.IME_ACTION_NEXT);
        type("count", "1234").onEditorAction(EditorInfo.IME_ACTION_NEXT);
        EditText price = type("price", "1234.5");
        AppDriver.touch(element("agree").peer.getInnerView());
        app.touch("Done");

        assertEquals("Ada", element("name").values.get("value"));
        assertEquals("1234", element("count").values.get("value"));
        assertEquals("1234.5", element("price").values.get("value"));
        assertEquals(true, element("agree").values.get("value"));
        assertEquals("1,234.5", price.getText().toString());
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("1,234", "Values kept")));
        app.touch("Values kept");
        assertTrue(app.texts().contains("Enter some values"));
    }

    @Test
    public void datePickerAndDropDownSetTheirValues() throws Exception {
        AppDriver app = open("Text and choices");
        AppDriver.touch(element("due").peer.getInnerView());
        UIUtil.findFirstChildOfType(app.screen(), DatePicker.class).updateDate(2024, 2, 15);
        app.tap("OK");
        Spinner colours = (Spinner) element("colour").peer.getInnerView();
        for (int i = 0; i < colours.getCount(); i++)
            if (colours.getItemAtPosition(i).toString().equals("Blue"))
                colours.setSelection(i);
        AppDriver.idle();

        assertEquals("B", element("colour").values.get("value"));
        assertEquals(false, element("due").values.get("pickerOpen"));
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("2024-03-15", "Blue")));
    }

    @Test
    public void searchKeyOpensTheSearchWithTheTypedText() throws Exception {
        AppDriver app = open("Text and choices");
        type("find", "Smith").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(app.texts().contains("Customers matching: Smith"));
    }

    @Test
    public void goKeyOfTheSecureBoxRunsItsAction() throws Exception {
        AppDriver app = open("Text and choices");
        EditText pin = type("pin", "1234");
        pin.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("1234", element("pin").values.get("value"));
        assertTrue(app.texts().contains("PIN entered"));
        assertTrue(((TextView) pin).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
    }

    /** Slip A12: a whole-number box took "." and refused "-". */
    @Test
    public void wholeNumberBoxTakesAMinusSignAndNoPoint() throws Exception {
        open("Text and choices");
        EditText count = type("count", "-5");
        count.onCreateInputConnection(new EditorInfo()).commitText(".", 1);
        assertEquals("-5", count.getText().toString());
    }

    @Test
    public void numberBoxRefusesTextThatIsNoNumber() throws Exception {
        AppDriver app = open("Text and choices");
        EditText count = type("count", "12");
        count.onCreateInputConnection(new EditorInfo()).commitText("-", 1);
        assertEquals("12", count.getText().toString());
        app.touch("Done");
        type("count", "").getText().replace(0, 2, "-");
        app.touch("Done");
        assertEquals("12", element("count").values.get("value"));
    }

    /** Slip A13: a checkbox built before any label had no default text appearance to fall back on. */
    @Test
    public void checkboxBuiltBeforeAnyLabelShows() throws Exception {
        java.lang.reflect.Field appearance = com.obvavia.longrange.forms.TextViewBase.class.getDeclaredField("mDefaultAppearance");
        appearance.setAccessible(true);
        appearance.set(null, null);
        AppDriver app = open("Text and choices");
        assertTrue(app.texts().contains("I agree"));
    }

    /** The grid container of the form parts' Details tab: its inner view. */
    static android.view.ViewGroup grid() throws Exception {
        AppDriver app = open("Form parts");
        app.tap("Details");
        return (android.view.ViewGroup) element("grid").peer.getInnerView();
    }

    /** Slip A15: each grid line was laid out as wide as its end's x and as high as its end's y. */
    @Test
    public void gridLinesAreDrawnOneDpThick() throws Exception {
        android.view.ViewGroup grid = grid();
        int dp = (int) com.obvavia.Application.convertDpToPixel(1);
        java.util.List<android.view.View> lines = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            if (!(grid.getChildAt(i) instanceof com.obvavia.longrange.forms.ElementViewInterface))
                lines.add(grid.getChildAt(i));
        assertEquals(2, lines.size());
        assertEquals(dp, lines.get(0).getHeight());
        assertEquals(dp, lines.get(1).getWidth());
    }

    @Test
    public void containerScrollsAndZoomsWithTheFingers() throws Exception {
        android.view.ViewGroup grid = grid();
        drag(grid, new float[][] {{100, 120}}, new float[][] {{100, 10}});
        assertTrue(grid.getScrollY() > 0);
        drag(grid, new float[][] {{80, 70}, {260, 70}}, new float[][] {{10, 70}, {300, 70}});
        assertTrue(grid.getScaleX() > 1);
    }

    /** Moves the fingers in steps from where they go down to where they go up. */
    static void drag(android.view.View view, float[][] from, float[][] to) {
        long time = android.os.SystemClock.uptimeMillis();
        int fingers = from.length;
        android.view.MotionEvent.PointerProperties[] properties = new android.view.MotionEvent.PointerProperties[fingers];
        android.view.MotionEvent.PointerCoords[] coords = new android.view.MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new android.view.MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new android.view.MotionEvent.PointerCoords();
            coords[i].x = from[i][0];
            coords[i].y = from[i][1];
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        if (fingers > 1)
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int step = 1; step <= 10; step++) {
            for (int i = 0; i < fingers; i++) {
                coords[i].x = from[i][0] + (to[i][0] - from[i][0]) * step / 10;
                coords[i].y = from[i][1] + (to[i][1] - from[i][1]) * step / 10;
            }
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + step * 20, android.view.MotionEvent.ACTION_MOVE, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        if (fingers > 1)
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 220, android.view.MotionEvent.ACTION_POINTER_UP | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 240, android.view.MotionEvent.ACTION_UP, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        AppDriver.idle();
    }

    /** Slip A17: the padding made for a border stayed when the border was taken away. */
    @Test
    public void borderTakenAwayLeavesNoPaddingForIt() throws Exception {
        grid();
        android.view.View frame = element("grid").peer.getOuterView();
        assertEquals(3, frame.getScrollX());
        AppDriver.touch(App.activeForm().elements().stream().filter(e -> "Remove border".equals(e.def.optString("text"))).findFirst().get().peer.getInnerView());
        assertEquals(0, frame.getScrollX());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void pictureFromTheGalleryBecomesTheImagesMediaWithAThumbnail() throws Exception {
        AppDriver app = open("Pictures");
        AppDriver.touch(element("photo").peer.getInnerView());
        app.menu("Pick from gallery");
        pickFromGallery(app, "stubs/server/images/sample.png");
        app.menu("Done");

        String media = (String) element("photo").values.get("media");
        String thumbnail = (String) element("photo").values.get("thumbnail");
        assertEquals(96, android.graphics.BitmapFactory.decodeFile(media).getWidth());
        assertEquals(48, android.graphics.BitmapFactory.decodeFile(thumbnail).getWidth());
    }

    /** The gallery app hands back the picture the user chose. */
    static void pickFromGallery(AppDriver app, String file) throws Exception {
        android.net.Uri picked = android.net.Uri.parse("content://media/external/images/1");
        org.robolectric.Shadows.shadowOf(app.activity.getContentResolver()).registerInputStream(picked, new java.io.FileInputStream(file));
        org.robolectric.shadows.ShadowActivity activity = org.robolectric.Shadows.shadowOf(app.activity);
        android.content.Intent request = activity.getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_PICK, request.getAction());
        activity.receiveResult(request, android.app.Activity.RESULT_OK, new android.content.Intent().setData(picked));
        AppDriver.idle();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void drawingOnAnImageIsKeptApartWhenTheFormsCommandRuns() throws Exception {
        AppDriver app = open("Pictures");
        android.view.View board = UIUtil.findFirstChildOfType(element("sketch").peer.getInnerView(),
                com.obvavia.longrange.forms.ImageAnnotationEditor.class);
        drag(board, new float[][] {{10, 10}}, new float[][] {{150, 100}});
        app.tap("Keep drawings");

        String drawing = ((nativecore.ShadowNVImageAnnotationFeature.Annotation) element("sketch").feature).imagePath;
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(drawing);
        assertEquals(96, bitmap.getWidth());
        assertEquals(android.graphics.Color.BLUE, bitmap.getPixel(48, 32) | 0xFF000000);
        assertEquals(0, bitmap.getPixel(90, 5));
        assertTrue(app.texts().contains("Drawings kept"));
    }

    /** Opens the sound form's clip, records and stops: the recorder and player are Robolectric's. */
    static AppDriver recordOnTheClip() throws Exception {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2500, 0));
        AppDriver app = open("Sound and speech");
        AppDriver.touch(element("memo").peer.getInnerView());
        app.screen().findViewById(com.obvavia.longrange.R.id.record).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        app.screen().findViewById(com.obvavia.longrange.R.id.stop).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        return app;
    }

    @Test
    public void recordingAndLabelAreSavedAsTheClipsMedia() throws Exception {
        AppDriver app = recordOnTheClip();
        ((EditText) app.screen().findViewById(com.obvavia.longrange.R.id.soundclip_label_textbox)).setText("Meeting");
        assertTrue(app.texts().contains("Length: 2.5"));
        app.tap("Save");

        assertEquals("Meeting", element("memo").values.get("label"));
        assertTrue(new java.io.File((String) element("memo").values.get("media")).isFile());
        assertTrue(app.texts().contains("Meeting"));
    }

    /** Slip A16: the level bar stayed on screen after a recording stopped. */
    @Test
    public void levelBarGoesWhenTheRecordingStops() throws Exception {
        AppDriver app = recordOnTheClip();
        assertEquals(android.view.View.GONE, app.screen().findViewById(com.obvavia.longrange.R.id.soundclip_indicator).getVisibility());
    }

    /** A copy of the server's stand-in for the test to change, as the server the app talks to. */
    static java.nio.file.Path serverCopy() throws Exception {
        java.nio.file.Path from = java.nio.file.Paths.get("stubs/server");
        java.nio.file.Path to = java.nio.file.Files.createTempDirectory("server");
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(from)) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator)
                java.nio.file.Files.copy(file, to.resolve(from.relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty(nativecore.Core.SERVER_FOLDER_PROPERTY, to.toString());
        return to;
    }

    @org.junit.After
    public void useTheServersStandIn() {
        System.clearProperty(nativecore.Core.SERVER_FOLDER_PROPERTY);
    }

    @Test
    public void documentsComeFromTheServerAndGoBackToIt() throws Exception {
        java.nio.file.Path server = serverCopy();
        AppDriver app = open("Documents");
        app.tap("Reports");
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("/Reports", "Q1.txt", "figures.csv")));
        UIUtil.findFirstChildOfType(element("library").peer.getInnerView(), android.widget.Button.class).performClick();
        AppDriver.idle();
        app.tap("Welcome.txt");
        EditText note = UIUtil.findFirstChildOfType(app.screen(), EditText.class);
        assertEquals("Welcome to the document library.\n", note.getText().toString());
        note.getText().insert(0, "Read me. ");
        app.tap("Save");
        app.tap("Synchronise");
        app.tap("Upload all");

        assertEquals("Read me. Welcome to the document library.\n",
                new String(java.nio.file.Files.readAllBytes(server.resolve("documents/Welcome.txt"))));
        assertTrue(app.texts().contains("Welcome.txt"));
    }

    @Test
    public void folderTheServerLacksIsReported() throws Exception {
        serverCopy();
        AppDriver app = open("Documents");
        app.tap("New");
        app.tap("New folder");
        UIUtil.findFirstChildOfType(app.screen(), EditText.class).setText("Drafts");
        app.tap("OK");
        app.tap("Drafts");
        assertTrue(app.texts().contains("The server has no folder /Drafts"));
    }
}
