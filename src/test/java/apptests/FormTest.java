/*
 * Exercises a form built from the demo definition and opened through ElementsTest's open helper:
 * its title, tabs, command buttons, menu item, popover, a label's context menu and the Next key
 * between inputs. Assertions read both the shown texts and element(name).values, the state the
 * core holds for each element, so each test checks that a UI action also reaches that state. Each
 * test reopens the form and does not depend on the others.
 */
package apptests;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static apptests.ElementsTest.element;
import static apptests.ElementsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A form from the definition, with its titles, tabs, commands, popover and context menu. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {
    @Test
    public void formShowsItsPartsAndRunsItsCommands() throws Exception {
        AppDriver app = open("Form parts");
        // The expected activity title is the form name, a spaced dash, then its caption.
        assertEquals("Form parts - Tabs, commands and a popover", app.activity.getTitle().toString());
        assertTrue(app.texts().containsAll(Arrays.asList("General", "Details", "Ready", "Show popover", "Clear")));

        app.tap("Details");
        assertTrue(app.texts().contains("Details page"));
        // After switching to the Details tab, the General tab's popover button is gone from the
        // view tree, so find returns null.
        assertNull(app.find("Show popover"));
        app.tap("Clear");
        // The Clear command's effect is read from the core's copy of the status element, not from
        // the screen.
        assertEquals("Cleared", element("status").values.get("text"));
        app.menu("Save");
        assertTrue(app.texts().contains("Saved"));
        app.tap("Close");
        // Close removes the form, so its General-tab text "Ready" no longer shows.
        assertFalse(app.texts().contains("Ready"));
    }

    @Test
    public void popoverShowsItsElementAndTellsTheCoreWhenClosed() throws Exception {
        AppDriver app = open("Form parts");
        app.tap("Show popover");
        assertTrue(app.texts().contains("Shown in a popover"));
        // Back goes through the activity to dismiss the popover, and idle lets the dismissal
        // finish before the checks.
        app.activity.onBackPressed();
        AppDriver.idle();
        assertNull(app.find("Shown in a popover"));
        // The core's showPopover value is read as an Object, so false is autoboxed and compared
        // with equals.
        assertEquals(false, element("info").values.get("showPopover"));
    }

    @Test
    public void contextMenuRunsTheChosenItem() throws Exception {
        AppDriver app = open("Form parts");
        // The label's outer view is a ViewGroup, and its second child (index 1) is touched to
        // raise the context menu.
        ViewGroup label = (ViewGroup) element("marker").peer.getOuterView();
        AppDriver.touch(label.getChildAt(1));
        app.tap("Mark");
        assertTrue(app.texts().contains("Marked"));
    }

    @Test
    public void nextKeyMovesTheFocusToTheNextInput() throws Exception {
        AppDriver app = open("Form parts");
        EditText first = (EditText) element("first").peer.getInnerView();
        EditText last = (EditText) element("last").peer.getInnerView();
        AppDriver.touch(first);
        // Text is committed through an input connection, as a keyboard would send it, instead of
        // setText.
        first.onCreateInputConnection(new EditorInfo()).commitText("Ada", 1);
        // Firing the Next action must both move focus to the following input and write the typed
        // value to the core.
        first.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        AppDriver.idle();
        assertTrue(last.hasFocus());
        assertEquals("Ada", element("first").values.get("value"));
    }
}
