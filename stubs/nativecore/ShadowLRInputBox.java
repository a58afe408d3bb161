// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.LRInputBox.
package nativecore;

import com.obvavia.drawing.ColorUtil;
import com.obvavia.longrange.forms.InputDataType;
import com.obvavia.longrange.forms.LRInputBox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * An input box's value as the core keeps it: text under "value" (a number's in plain digits, a
 * drop-down's the chosen option's value), a date box's time under "date". A number or a date
 * shows formatted, and is typed plain; a number box takes only what can become a number, and keeps
 * its value when given text that is none. Its "options" are [{"text", "value"}], "onSearch" and
 * "onExecute" the actions its keyboard's search and go keys run, with the value as the query.
 */
@Implements(LRInputBox.class)
public class ShadowLRInputBox extends ShadowLRElement {
    private static final Pattern WHOLE = Pattern.compile("-?\\d*");
    private static final Pattern DECIMAL = Pattern.compile("-?\\d*(\\.\\d*)?");
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd", "HH:mm", "yyyy-MM-dd HH:mm"};

    private static String dataType(Element element) {
        return element.def.optString("dataType", "text");
    }

    private static Pattern number(Element element) {
        switch (dataType(element)) {
            case "whole":
                return WHOLE;
            case "number":
                return DECIMAL;
            default:
                return null;
        }
    }

    private static JSONArray options(Element element) {
        JSONArray options = element.def.optJSONArray("options");
        return options != null ? options : new JSONArray();
    }

    /** Keeps the text as the value; a number box keeps its old value for text that is no number. */
    private static void setValue(Element element, String text) {
        Pattern number = number(element);
        text = text != null ? text.trim() : "";
        if (number != null && !text.isEmpty()) {
            if (!number.matcher(text).matches() || text.equals("-") || text.equals(".") || text.equals("-."))
                return;
            text = new BigDecimal(text).toPlainString();
        }
        element.values.put("value", text);
    }

    @Implementation
    protected String _getValue(long peer) {
        return element(peer).text("value");
    }

    @Implementation
    protected void _setValueAsText(long peer, String text) {
        setValue(element(peer), text);
    }

    @Implementation
    protected void _applyInputText(long peer, String text, int triggeredBy) {
        setValue(element(peer), text);
    }

    @Implementation
    protected String _generateInputText(long peer) {
        return element(peer).text("value");
    }

    @Implementation
    protected String _getDisplayTextForCurrentValue(long peer) {
        Element element = element(peer);
        String value = element.text("value");
        int type = ElementSetup.DATA_TYPES.indexOf(dataType(element));
        if (type >= InputDataType.DATE) {
            long date = _getDateValue(peer);
            return date == Long.MIN_VALUE ? "" : new SimpleDateFormat(DATE_FORMATS[type - InputDataType.DATE]).format(new Date(date));
        }
        if (number(element) != null && !value.isEmpty())
            return new DecimalFormat("#,##0.###").format(new BigDecimal(value));
        JSONArray options = options(element);
        for (int i = 0; i < options.length(); i++)
            if (value.equals(options.optJSONObject(i).optString("value")))
                return options.optJSONObject(i).optString("text");
        return value;
    }

    @Implementation
    protected boolean _shouldReplaceCharacters(long peer, CharSequence text, int start, int replaceLength,
            CharSequence newCharacters) {
        Pattern number = number(element(peer));
        String result = text.subSequence(0, start) + newCharacters.toString()
                + text.subSequence(start + replaceLength, text.length());
        return number == null || number.matcher(result).matches();
    }

    @Implementation
    protected boolean _shouldApplyTextInput(long peer) {
        return true;
    }

    @Implementation
    protected String _normalizeTextValue(long peer, String text) {
        return text;
    }

    @Implementation
    protected int _getTextColor(long peer) {
        return element(peer).def.optInt("textColor", ColorUtil.UNDEFINED);
    }

    @Implementation
    protected boolean _shouldShowPlaceholder(long peer) {
        return true;
    }

    @Implementation
    protected int _getOptionItemCount(long peer) {
        return options(element(peer)).length();
    }

    @Implementation
    protected String _getOptionItemText(long peer, int index) {
        return options(element(peer)).optJSONObject(index).optString("text");
    }

    @Implementation
    protected String _getOptionItemValue(long peer, int index) {
        return options(element(peer)).optJSONObject(index).optString("value");
    }

    /** The option holding the value; -1 when none does. */
    @Implementation
    protected int _getSelectedOptionItemIndex(long peer) {
        Element element = element(peer);
        JSONArray options = options(element);
        for (int i = 0; i < options.length(); i++)
            if (element.text("value").equals(options.optJSONObject(i).optString("value")))
                return i;
        return -1;
    }

    @Implementation
    protected boolean _getPickerOpen(long peer) {
        return element(peer).flag("pickerOpen", false);
    }

    @Implementation
    protected void _setPickerOpen(long peer, boolean value) {
        element(peer).values.put("pickerOpen", value);
    }

    /** Milliseconds since 1970; Long.MIN_VALUE when there is no date. */
    @Implementation
    protected long _getDateValue(long peer) {
        Object date = element(peer).values.get("date");
        return date instanceof Long ? (Long) date : Long.MIN_VALUE;
    }

    @Implementation
    protected void _setDateValue(long peer, boolean notNull, long value) {
        if (notNull)
            element(peer).values.put("date", value);
        else
            element(peer).values.remove("date");
    }

    /** 0 spinner, 1 calendar. */
    @Implementation
    protected int _getDatePickerType(long peer) {
        return element(peer).def.optInt("picker", 1);
    }

    @Implementation
    protected long _getSearchFeature(long peer) {
        return Handles.handleOf(element(peer).feature);
    }

    @Implementation
    protected void _invokeOnSearchListener(long peer) {
        runKeyAction(element(peer), "onSearch");
    }

    @Implementation
    protected void _invokeOnExecuteKeyListener(long peer) {
        runKeyAction(element(peer), "onExecute");
    }

    /** Runs the key's action with what was typed as its query. */
    private static void runKeyAction(Element element, String key) {
        JSONObject action = element.def.optJSONObject(key);
        if (action != null) {
            element.form.finaliseEditing();
            App.runAction(action, element.form, element.text("value"), null);
        }
    }
}
