/*
 * Checks that the R ids resolve against the packaged resources. Strings are fetched through
 * AppResourceManager by id and by name, and each listed layout must inflate. Each test first
 * starts the app with null arguments, so that resources and an activity context are in place.
 */
package apptests;

import android.content.Context;
import android.view.LayoutInflater;

import com.obvavia.AppResourceManager;
import com.obvavia.longrange.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The committed R ids reach the resources the build packages. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void stringsAnswerByIdAndByName() throws Exception {
        AppDriver.start(null, null);
        assertEquals("OBVAVIA", AppResourceManager.getString(R.string.app_name));
        // A lookup by name must return the same string as a lookup by the matching id.
        assertEquals(AppResourceManager.getString(R.string.main_main_cmd_settings), AppResourceManager.getString("main_main_cmd_settings"));
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        Context context = AppDriver.start(null, null).activity;
        int[] layouts = {
                R.layout.barcode_listview_item,
                R.layout.change_ibmi_password,
                R.layout.credential_edit,
                R.layout.credential_edit_ibmi_details,
                R.layout.export_serverprofiles_view,
                R.layout.form_dropdown_item,
                R.layout.private_menu_edit_advanced_options,
                R.layout.private_menu_edit_axes_session,
                R.layout.private_menu_edit_doclib,
                R.layout.private_menu_edit_folder,
                R.layout.private_menu_edit_obvavia_page,
                R.layout.private_menu_edit_obvavia_wam,
                R.layout.private_menu_edit_website,
                R.layout.search_suggestion_item,
                R.layout.set_local_ibmi_credential,
                R.layout.soundclip_control};
        // The layout's entry name is the assertion message, so a failure names the layout, and
        // inflating with a null parent leaves the view unattached.
        for (int layout : layouts)
            assertNotNull(context.getResources().getResourceEntryName(layout), LayoutInflater.from(context).inflate(layout, null));
    }
}
