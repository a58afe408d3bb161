/*
 * Drives the demo's search under Robolectric: a search key-up opens the box, an optional row of
 * the box's suggestion list picks a scope, and an ACTION_SEARCH intent delivered to the running
 * activity carries the query. Tests then read the shown texts or the box's own query. The search
 * helper idles after the key and again after the intent, so work posted by each step has run
 * before anything is read.
 */
package apptests;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;

import com.obvavia.ui.UIUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A search command takes the query of the search, in the scope the user chose. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * JUnit runs this after every test, pass or fail, so tests that served their own forms with
     * serveDemo are each followed by AppDriver.serveStubs.
     */
    @After
    public void serveStubs() {
        AppDriver.serveStubs();
    }

    /**
     * The widget sits two levels deep: the activity's mSearchView field holds an object whose own
     * mSearchView field is the SearchView. Both are looked up by name, so renaming either field
     * breaks every test here.
     */
    private static SearchView searchView(AppDriver app) {
        return (SearchView) nativecore.Java.field(nativecore.Java.field(app.activity, "mSearchView"), "mSearchView");
    }

    /** The search key opens the search box; the platform's search dialog hands the typed query back. */
    private static void search(AppDriver app, Integer scope, String query) {
        // Only the key-up is sent; the activity's onKeyUp with KEYCODE_SEARCH is what opens the
        // box.
        app.activity.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        AppDriver.idle();
        // A null scope skips the choice and keeps the scope the box already has, which the focus
        // test relies on.
        if (scope != null) {
            AutoCompleteTextView box = UIUtil.findFirstChildOfType(searchView(app), AutoCompleteTextView.class);
            // The index is passed as both position and id of the clicked row, with null parent and
            // view. With scope 1 the second row is picked, which in the demo leads to the Orders
            // results.
            box.getOnItemClickListener().onItemClick(null, null, scope, scope);
        }
        // newIntent hands the query to the activity already running rather than starting another,
        // as the search dialog's result would arrive.
        app.controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        AppDriver.idle();
    }

    @Test
    public void chosenScopeRunsWithTheQuery() throws Exception {
        AppDriver app = AppDriver.startDemo();
        search(app, 1, "1234");
        assertTrue(app.texts().contains("Orders matching: 1234"));
    }

    @Test
    public void searchCommandAskingForFocusOpensTheSearchInItsScope() throws Exception {
        // Two search commands share placement 5 and only B asks for focus. So the box should open
        // in B's scope, and a query should open form b, whose label fills in {query}.
        AppDriver.serveDemo("{\"root\": \"home\", \"forms\": {"
                + "\"home\": {\"commands\": [{\"text\": \"A\", \"placement\": 5, \"search\": {}, \"tap\": {\"open\": \"a\"}},"
                + " {\"text\": \"B\", \"placement\": 5, \"search\": {\"focus\": true}, \"tap\": {\"open\": \"b\"}}]},"
                + "\"a\": {\"elements\": [{\"type\": \"label\", \"text\": \"a {query}\"}]},"
                + "\"b\": {\"elements\": [{\"type\": \"label\", \"text\": \"b {query}\"}]}}}");
        AppDriver app = AppDriver.startDemo();
        // Advances the main looper's clock by a second so delayed work posted during start has run
        // before the box is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(searchView(app).isShown());
        // No scope is picked; "b x" rather than "a x" proves the focused command B took the query.
        search(app, null, "x");
        assertTrue(app.texts().contains("b x"));
    }

    @Test
    public void searchBoxShowsTheScopeOfTheFormShown() throws Exception {
        // Home and form a each carry one search command with a different text. The menu's Go opens
        // a, so the box must show a's command and not home's.
        AppDriver.serveDemo("{\"root\": \"home\", \"menu\": [{\"text\": \"Go\", \"tap\": {\"open\": \"a\"}}], \"forms\": {"
                + "\"home\": {\"commands\": [{\"text\": \"Home scope\", \"placement\": 5, \"search\": {}, \"tap\": {\"open\": \"a\"}}]},"
                + "\"a\": {\"elements\": [{\"type\": \"label\", \"text\": \"a\"}],"
                + " \"commands\": [{\"text\": \"Form scope\", \"placement\": 5, \"search\": {}, \"tap\": {\"open\": \"a\"}}]}}}");
        AppDriver app = AppDriver.startDemo();
        app.tap("Go");
        // There is no idle after this key-up; the query is read straight after onKeyUp returns.
        app.activity.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        assertEquals("Form scope", searchView(app).getQuery().toString());
    }
}
