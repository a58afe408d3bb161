// Stand-in for the native library "ObvaviaMobileFramework": what it tells each kind of element when it is made.
package nativecore;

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
            default:
                break;
        }
    }
}
