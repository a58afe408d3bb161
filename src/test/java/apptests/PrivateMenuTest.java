/*
 * Covers the private user menu: opening each item type from a stored menu, adding every type
 * through the editor, and editing, deleting, moving and copying items. It also checks that a
 * folder can't move into itself, and covers importing a menu from a URL and exporting a folder.
 * Menus are seeded as stored JSON through startWithMenu, built from web and folder. The editor is
 * reached with openEditor, rows are driven by row, and titles reads the editor's list in order.
 * Most tests leave the editor and call restart, so the changes must have been saved and read back.
 */
package apptests;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvavia.longrange.AppFilesContentProvider;
import com.obvavia.longrange.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The private user menu under the main screen's "Private" tab, run and edited; on a
 * screen tall enough for every row of its lists to be laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PrivateMenuTest {
    /**
     * Positions passed to tapAction for the editor's add, import and export actions.
     */
    static final int ADD_WEBSITE = 1, ADD_5250 = 2, ADD_WAM = 3, ADD_PAGE = 4, ADD_FOLDER = 5, ADD_DOCLIB = 6,
            IMPORT = 7, EXPORT = 8;

    /** The demo, with the private menu given in its stored form. */
    static AppDriver startWithMenu(String items) throws Exception {
        // "current": 1 selects profile 1, and items is the comma-joined list of stored item
        // objects.
        return AppDriver.startWith("{\"profiles\": {\"current\": 1}, \"privateMenu\": {\"items\": [" + items + "]}}");
    }

    static String web(String title, String url) {
        // The params are positional: an empty first value, the title, the URL, then two false
        // flags.
        return "{\"type\": \"web\", \"params\": [\"\", \"" + title + "\", \"" + url + "\", false, false]}";
    }

    static String folder(String title, String... items) {
        // children holds the given items joined by ", ", and with no items the folder is empty.
        return "{\"type\": \"folder\", \"params\": [\"\", \"" + title + "\"], \"children\": [" + String.join(", ", items) + "]}";
    }

    /** From the main screen: the Private tab, then its editor (the wrench). */
    static void openEditor(AppDriver app) {
        app.tap("Private");
        // The editor opens from its wrench icon, which has no text to tap.
        app.tapIcon(R.drawable.wrench);
    }

    /** Taps one of the editor row's views: 0 its tick box, 3 its edit button. */
    static void row(AppDriver app, String item, int child) {
        ((ViewGroup) app.find(item).getParent()).getChildAt(child).performClick();
        // idle lets the click's work finish before the next step looks at the screen.
        AppDriver.idle();
    }

    static void back(AppDriver app) {
        app.activity.onBackPressed();
        AppDriver.idle();
    }

    static String opened(AppDriver app) {
        // getNextStartedActivity takes each started activity in turn, so every call returns the
        // URL opened by the latest tap.
        return shadowOf(app.activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void foldersOpenAndItemsOpenWhatTheyName() throws Exception {
        AppDriver app = startWithMenu(folder("Work",
                web("Docs", "http://example.com/docs"),
                "{\"type\": \"axes\", \"params\": [\"\", \"Green screen\", \"ibmi.example.com\", 0, true, \"ts/ts2/appmobile.html\", "
                        + "\"lang = en\", \"\", \"\", \"MAIN\", \"\", \"\"]}",
                "{\"type\": \"wam\", \"params\": [\"\", \"Orders WAM\", false, \"web.example.com\", 8080, false, \"cgi-bin/run\", "
                        + "\"ORDERS\", \"list\", \"\", \"\", \"\"]}",
                "{\"type\": \"lansapage\", \"params\": [\"\", \"Stock page\", false, \"web.example.com\", 0, false, \"pages\", "
                        + "\"stock\", \"\", \"DEM\", \"\"]}",
                "{\"type\": \"doclib\", \"params\": [\"\", \"Files\", \"https://docs.example.com/lib\", \"shared\", false, \"\", false, \"\"]}"));
        app.tap("Private");
        app.tap("Work");
        app.tap("Docs");
        assertEquals("http://example.com/docs", opened(app));
        app.tap("Green screen");
        // The link is https, the host and the path, then the parameter text with its spaces
        // removed, then program=MAIN appended.
        assertEquals("https://ibmi.example.com/ts/ts2/appmobile.html?lang=en&program=MAIN", opened(app));
        app.tap("Orders WAM");
        // Port 8080 is kept in the link, and ORDERS and list become the name and webroutine
        // parameters.
        assertEquals("http://web.example.com:8080/cgi-bin/run?name=ORDERS&webroutine=list", opened(app));
        app.tap("Stock page");
        // Port 0 leaves the port out of the link, while stock and DEM become the name and
        // partition parameters.
        assertEquals("http://web.example.com/pages?name=stock&partition=DEM", opened(app));
        app.tap("Files");
        // The library name is added to the base link as a further path segment.
        assertEquals("https://docs.example.com/lib/shared", opened(app));
    }

    @Test
    public void addsEachTypeWithItsIdentifierAndKeepsThem() throws Exception {
        AppDriver app = AppDriver.startDemo();
        openEditor(app);
        // The folder is added first and its identifier is set under the gear's advanced options,
        // so two Done taps are needed to get back to the editor.
        app.tapAction(ADD_FOLDER);
        app.type(R.id.private_memu_edit_folder_title, "Work");
        app.tapIcon(R.drawable.gear);
        app.type(R.id.private_menu_edit_advanced_options_identifier, "work-1");
        app.tap("Done");
        app.tap("Done");
        // types, titles and names are parallel: entry i gives the add action, its title field id
        // and the title typed into it.
        int[] types = {ADD_WEBSITE, ADD_5250, ADD_WAM, ADD_PAGE, ADD_DOCLIB};
        int[] titles = {R.id.private_menu_edit_website_title, R.id.private_menu_edit_axes_title,
                R.id.private_menu_edit_obvavia_wam_title, R.id.private_menu_edit_obvavia_page_title,
                R.id.private_menu_edit_doclib_title};
        List<String> names = Arrays.asList("Site", "Session", "WAM", "Page", "Library");
        for (int i = 0; i < types.length; i++) {
            app.tapAction(types[i]);
            app.type(titles[i], names.get(i));
            app.tap("Done");
        }
        // Leaving the editor shows the private menu, where all five new titles must appear.
        back(app);
        assertTrue(app.texts().containsAll(names));

        // restart reloads the app, so the titles and the folder's identifier must come from saved
        // state.
        app.restart();
        openEditor(app);
        assertTrue(app.texts().containsAll(names));
        // Opens the Work folder's edit form, whose advanced options must still show work-1.
        row(app, "Work", 3);
        app.tapIcon(R.drawable.gear);
        assertTrue(app.texts().contains("work-1"));
    }

    @Test
    public void editsDeletesMovesCopiesAndGoesIntoFolders() throws Exception {
        AppDriver app = startWithMenu(folder("Work") + ", " + web("Docs", "http://example.com/docs") + ", "
                + web("News", "http://example.com/news") + ", " + web("Old", "http://example.com/old"));
        openEditor(app);
        row(app, "Docs", 3);
        app.type(R.id.private_menu_edit_website_title, "Manuals");
        app.tap("Done");
        // Ticks Old, then the trash icon deletes the ticked rows.
        row(app, "Old", 0);
        app.tapIcon(R.drawable.trash_gray);
        row(app, "Manuals", 0);
        // Move & Copy first asks for confirmation, then for the target folder, then for Move or
        // Copy.
        app.tap("Move & Copy");
        app.tap("OK");
        app.tap("Work");
        app.tap("Move");
        row(app, "News", 0);
        app.tap("Move & Copy");
        app.tap("OK");
        app.tap("Work");
        app.tap("Copy");
        // Manuals was moved into Work and News was copied there, so the top level keeps Work and
        // News, and Work holds Manuals and News.
        assertEquals(Arrays.asList("Work", "News"), titles(app));
        app.tap("Work");
        assertEquals(Arrays.asList("Manuals", "News"), titles(app));
        // navigation_previous goes from the Work folder back to the top level before the editor is
        // left.
        app.tapIcon(R.drawable.navigation_previous);
        back(app);

        app.restart();
        app.tap("Private");
        assertEquals(Arrays.asList("Work", "News"), app.texts().subList(0, 2));
        app.tap("Work");
        // Inside a folder the menu lists a Back entry before the folder's items.
        assertEquals(Arrays.asList("Back", "Manuals", "News"), app.texts().subList(0, 3));
    }

    /** The editor's item titles, in order. */
    static List<String> titles(AppDriver app) {
        // Each item title is followed in screen order by its edit button's text "edit", which is
        // how titles are told apart from other texts; for example, [Work, edit, News, edit] gives
        // [Work, News].
        List<String> texts = app.texts();
        List<String> titles = new java.util.ArrayList<>();
        // The bound i + 1 < size stops before the last text, which has no following text to check.
        for (int i = 0; i + 1 < texts.size(); i++)
            if (texts.get(i + 1).equals("edit"))
                titles.add(texts.get(i));
        return titles;
    }

    @Test
    public void aFolderCantMoveIntoItself() throws Exception {
        AppDriver app = startWithMenu(folder("Work", web("Docs", "http://example.com/docs")));
        openEditor(app);
        row(app, "Work", 0);
        app.tap("Move & Copy");
        app.tap("OK");
        app.tap("Work");
        app.tap("Move");
        // Moving Work into itself leaves it at the top level, with Docs still inside it.
        assertEquals(Arrays.asList("Work"), titles(app));
        app.tap("Work");
        assertEquals(Arrays.asList("Docs"), titles(app));
    }

    @Test
    public void importsAMenuAndExportsAFolder() throws Exception {
        AppDriver app = startWithMenu(web("Docs", "http://example.com/docs"));
        openEditor(app);
        app.tapAction(IMPORT);
        ((TextView) app.find("http://")).setText("http://localhost/privatemenu.json");
        app.tap("Done");
        app.tap("OK");
        // The imported items are appended after the existing Docs.
        assertEquals(Arrays.asList("Docs", "Team", "Green screen"), titles(app));

        app.tap("Team");
        app.tapAction(EXPORT);
        Intent shared = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The export is shared by URI, and its last segment names the file in the provider's root
        // folder.
        String file = ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
        String exported = new String(Files.readAllBytes(new File(AppFilesContentProvider.getAFSRootFolder(), file).toPath()), StandardCharsets.UTF_8);
        // Only the open Team folder is exported: its items are in the file, but the top-level
        // Green screen is not.
        assertTrue(exported.contains("Intranet") && exported.contains("Shared files") && !exported.contains("Green screen"));
        app.tapIcon(R.drawable.navigation_previous);
        back(app);

        app.restart();
        app.tap("Private");
        assertEquals(Arrays.asList("Docs", "Team", "Green screen"), app.texts().subList(0, 3));
    }

    @Test
    public void importFromAUrlThatCantBeReadFails() throws Exception {
        AppDriver app = startWithMenu(web("Docs", "http://example.com/docs"));
        openEditor(app);
        app.tapAction(IMPORT);
        ((TextView) app.find("http://")).setText("http://localhost/nothing.json");
        app.tap("Done");
        // A URL that can't be read leaves the import dialog open, so Cancel returns to an
        // unchanged menu.
        assertTrue(app.texts().contains("Import Menu"));
        app.tap("Cancel");
        assertEquals(Arrays.asList("Docs"), titles(app));
    }
}
