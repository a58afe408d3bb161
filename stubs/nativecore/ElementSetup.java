// Stand-in for the native library "ObvaviaMobileFramework": what it tells each kind of element when it is made.
package nativecore;

import com.obvavia.drawing.ColorUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Hands a new element the properties its Java class keeps itself (its NI_updateProperty* calls),
 * by the element's type; again after the core changed one of them.
 */
final class ElementSetup {
    /** An input's "box", by InputBoxType code. */
    private static final List<String> BOXES = Arrays.asList("text", "dropdown", "date");
    /** An input's "dataType", by InputDataType code. */
    static final List<String> DATA_TYPES = Arrays.asList("text", "number", "phone", "email", "whole", "date", "time",
            "datetime");

    private ElementSetup() {
    }

    static void setUp(Element element) {
        Object peer = element.peer;
        switch (element.type) {
            case "container":
                if (element.parent != null)
                    Java.call(peer, "NI_setAllowZoom", element.flag("allowZoom", false));
                break;
            case "label":
                Java.call(peer, "NI_updatePropertyWordWrap", element.flag("wordWrap", true));
                Java.call(peer, "NI_updatePropertyTextAlignment", element.def.optInt("align"));
                break;
            case "button":
                Java.call(peer, "NI_updatePropertyButtonFaceColor", element.def.optInt("faceColor", ColorUtil.UNDEFINED));
                Java.call(peer, "NI_updatePropertyTextColor", element.def.optInt("textColor", ColorUtil.UNDEFINED));
                break;
            case "checkbox":
                Java.call(peer, "NI_updatePropertyTextColor", element.def.optInt("textColor", ColorUtil.UNDEFINED));
                Java.call(peer, "NI_updatePropertyWordWrap", element.flag("wordWrap", true));
                break;
            case "input":
                setUpInput(element);
                break;
            case "image":
                // 0 = picture, 1 = video
                Java.call(peer, "NI_updatePropertyMediaType", element.def.optInt("mediaType", 0));
                Java.call(peer, "NI_updatePropertyDisplayMode", "thumbnail".equals(element.def.optString("display")) ? 2 : 1);
                Java.call(peer, "NI_updatePropertyAutoScalingMode", element.def.optInt("scaling", 2));
                Java.call(peer, "NI_updatePropertyBlankImageResource", element.def.optString("blank"));
                JSONObject annotation = element.def.optJSONObject("annotation");
                if (annotation != null && element.feature == null) {
                    element.feature = new ShadowNVImageAnnotationFeature.Annotation(annotation);
                    Handles.add(element.feature);
                }
                break;
            case "doclib":
                Java.call(peer, "NI_updatePropertyTitle", element.text("title"));
                Java.call(peer, "NI_updatePropertyRootTitle", element.text("rootTitle"));
                Java.call(peer, "NI_updatePropertyRootDirectory", element.def.optString("root", "/"));
                Java.call(peer, "NI_updatePropertyAllowUserChanges", element.flag("allowChanges", true));
                break;
            case "web":
                Java.call(peer, "NI_updatePropertyUrl", element.text("url"));
                break;
            case "barcode":
                Java.call(peer, "NI_updatePropertyTextColor", element.def.optInt("textColor", ColorUtil.UNDEFINED));
                break;
            case "map":
                Java.call(peer, "NI_updatePropertyShowMyLocation", element.flag("showMyLocation", true));
                Java.call(peer, "NI_updatePropertyZoomLevel", element.def.optDouble("zoom", 1));
                Java.call(peer, "NI_updatePropertyPins", (Object) pins(element.def.optJSONArray("pins")));
                Java.call(peer, "NI_updatePropertyRetrieveCurrentAddress", element.flag("retrieveCurrentAddress", false));
                break;
            default:
                break;
        }
        Object border = element.value("border", null);
        if (border instanceof Number) {
            // thickness, colour, corner radius
            ByteBuffer buffer = ByteBuffer.allocate(12);
            buffer.putInt(((Number) border).intValue()).putInt(element.def.optInt("borderColor", ColorUtil.UNDEFINED)).putInt(0);
            buffer.rewind();
            Java.call(peer, "NI_updatePropertyBorder", buffer);
        }
        if (element.contextMenu != null)
            Java.call(peer, "NI_updatePropertyContextMenu", true);
        Object popover = element.values.get("showPopover");
        if (Boolean.TRUE.equals(popover))
            Java.call(peer, "NI_presentPopover");
        else if (Boolean.FALSE.equals(popover))
            Java.call(peer, "NI_dismissPopover");
    }

    private static void setUpInput(Element element) {
        Object peer = element.peer;
        JSONObject def = element.def;
        Java.call(peer, "NI_updatePropertyInputBoxType", Math.max(0, BOXES.indexOf(def.optString("box", "text"))));
        Java.call(peer, "NI_updatePropertyInputDataType", Math.max(0, DATA_TYPES.indexOf(def.optString("dataType", "text"))));
        Java.call(peer, "NI_updatePropertyEditable", element.flag("editable", true));
        Java.call(peer, "NI_updatePropertyPlaceholderText", element.text("placeholder"));
        Java.call(peer, "NI_updatePropertyMultiline", element.flag("multiline", false));
        Java.call(peer, "NI_updatePropertySecureTextEntry", element.flag("secure", false));
        Java.call(peer, "NI_updatePropertyMaxLength", def.optInt("maxLength"));
        Java.call(peer, "NI_updatePropertyOnExecuteKey", def.has("onExecute"));
        if (def.optBoolean("search") && element.feature == null) {
            element.feature = new MenuNode.SearchFeature(false);
            Handles.add(element.feature);
            Java.call(peer, "NI_updatePropertyFeatures");
        }
    }

    /**
     * A map's pins as GeoLocation reads them: type (1 coordinate, 2 placemark), coordinate
     * (latitude, longitude, altitude), placemark (street, locality, sub-locality, admin area,
     * sub-admin area, postal code, country, country code), text, id and colour. A pin with an
     * "address" is a placemark the map geocodes.
     */
    private static Object[] pins(JSONArray pins) {
        Object[] values = new Object[pins != null ? pins.length() : 0];
        for (int i = 0; i < values.length; i++) {
            JSONObject pin = pins.optJSONObject(i);
            JSONObject address = pin.optJSONObject("address");
            Object[] placemark = new Object[8];
            String[] fields = {"street", "locality", "subLocality", "adminArea", "subAdminArea", "postalCode", "country", "countryCode"};
            for (int f = 0; f < fields.length; f++)
                placemark[f] = address != null ? address.optString(fields[f]) : "";
            values[i] = new Object[] {address != null ? 2 : 1,
                    new Object[] {pin.optDouble("latitude", 0), pin.optDouble("longitude", 0), 0.0},
                    placemark, pin.optString("text"), pin.optString("id"), pin.optInt("color", ColorUtil.UNDEFINED)};
        }
        return values;
    }
}
