// Stand-in for the native library "ObvaviaMobileFramework": what it tells each kind of element when it is made.
package nativecore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands a new element the properties its Java class keeps itself (its NI_updateProperty* calls),
 * by the element's type.
 */
final class ElementSetup {
    private ElementSetup() {
    }

    static void setUp(Element element) {
        switch (element.type) {
            case "label":
                Java.call(element.peer, "NI_updatePropertyWordWrap", element.flag("wordWrap", true));
                break;
            case "web":
                Java.call(element.peer, "NI_updatePropertyUrl", element.text("url"));
                break;
            case "image":
                // 0 = picture, 1 = video
                Java.call(element.peer, "NI_updatePropertyMediaType", element.def.optInt("mediaType", 0));
                break;
            case "barcode":
                Java.call(element.peer, "NI_updatePropertyTextColor", element.def.optInt("textColor", 0xFFFFFF));
                break;
            case "map":
                Java.call(element.peer, "NI_updatePropertyShowMyLocation", element.flag("showMyLocation", true));
                Java.call(element.peer, "NI_updatePropertyZoomLevel", element.def.optDouble("zoom", 1));
                Java.call(element.peer, "NI_updatePropertyPins", (Object) pins(element.def.optJSONArray("pins")));
                Java.call(element.peer, "NI_updatePropertyRetrieveCurrentAddress", element.flag("retrieveCurrentAddress", false));
                break;
            default:
                break;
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
                    placemark, pin.optString("text"), pin.optString("id"), pin.optInt("color", 0xFFFFFF)};
        }
        return values;
    }
}
