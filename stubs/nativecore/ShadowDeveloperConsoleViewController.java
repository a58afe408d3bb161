// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.DeveloperConsoleViewController.
package nativecore;

import com.obvavia.longrange.DeveloperConsoleViewController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The console entries the core keeps, each as {text, category, time}. */
@Implements(DeveloperConsoleViewController.class)
public class ShadowDeveloperConsoleViewController {
    /** The newest maxCount entries of the categories (all when null) after the time, oldest first (order 0) or newest first. */
    @Implementation
    protected static Object[] _getConsoleEntries(int order, int maxCount, int[] categories, long greaterThanTimestamp) {
        List<Object[]> found = new ArrayList<>();
        for (ConsoleLog.Entry entry : ConsoleLog.get().entries()) {
            boolean wanted = categories == null;
            for (int i = 0; !wanted && i < categories.length; i++)
                wanted = categories[i] == entry.category;
            if (wanted && entry.time > greaterThanTimestamp)
                found.add(new Object[] { entry.text, entry.category, entry.time });
        }
        found = found.subList(Math.max(0, found.size() - maxCount), found.size());
        if (order == 1)
            Collections.reverse(found);
        return found.toArray();
    }

    @Implementation
    protected static void _clearAllConsoleEntries() {
        ConsoleLog.get().entries().clear();
        Store.save();
    }
}
