// Stand-in for the native library "ObvaviaMobileFramework": how the demo features show what came back.
package nativecore.features;

import nativecore.Core;
import nativecore.Element;
import nativecore.Form;

final class Results {
    private Results() {
    }

    /** Sets the text of the form's label with the id and shows it, as an app's script would. */
    static void show(Form form, String id, String text) {
        Element label = form.element(id);
        if (label == null) {
            Core.log("no label " + id + " for: " + text);
            return;
        }
        label.values.put("text", text);
        label.visualise();
    }
}
