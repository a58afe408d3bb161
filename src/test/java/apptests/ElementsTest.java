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
}
