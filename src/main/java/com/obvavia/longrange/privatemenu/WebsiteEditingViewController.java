/*
 * Edits a website entry of a private user menu: title, url and two checkboxes, plus an identifier
 * held by mAdvancedOptions. modelViewAdapter copies the five values in mParams into the form when
 * the view is built, and copies the form back to native code when done is chosen. When params are
 * given, they belong to the item being edited and are written back to mMenuPeer. When params are
 * null, a new website object is created and, on done, filled and put into mMenuPeer as its parent
 * menu. The reference to a newly created object is disposed when the view is destroyed.
 */
package com.obvavia.longrange.privatemenu;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obvavia.CppObjectReference;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.NVPrivateUserMenu;
import com.obvavia.longrange.R;
import com.obvavia.ui.Toolbar;

public class WebsiteEditingViewController extends DialogViewController {
    private final int ACTION_DONE = 1;
    private final int ACTION_CANCEL = 2;
    
    private long mMenuPeer;
    /**
     * Five entries in this order: identifier, title, url, keep-in-cache flag and show-navbar flag.
     * Null means a new website is being created.
     */
    private Object[] mParams;
    /**
     * Set only when a new website object was created for this dialog.
     */
    private CppObjectReference mNewMenuCppObjRef;
    
    private LinearLayout mContent;
    
    public WebsiteEditingViewController(long menuPeer, Object[] params) {
        mMenuPeer = menuPeer;
        mParams = params;
    }
    
    @Override
    protected View onGetContentView(LayoutInflater inflater) {
        mContent = (LinearLayout)inflater.inflate(R.layout.private_menu_edit_website, 
                                                  null);
        
        // This must follow the inflate, because modelViewAdapter looks up its fields inside
        // mContent.
        modelViewAdapter(true);
        
        ScrollView scrollview = new ScrollView(getContext());
        scrollview.addView(mContent);
        return scrollview;
    }

    @Override
    protected Toolbar.ButtonItem[] onGetToolbarItems() {
        Toolbar.ButtonItem[] items = new Toolbar.ButtonItem[] { 
                        new Toolbar.ButtonItem(ACTION_DONE, R.string.main_cmd_done, 0, HorizontalAlignment.LEFT), 
                        new Toolbar.ButtonItem(ACTION_CANCEL, R.string.main_cmd_cancel, 0, HorizontalAlignment.LEFT), 
                        };
        return items;
    }
    
    @Override
    protected void onAction(int actionIdentifier) {
        if (actionIdentifier == ACTION_DONE) {
            modelViewAdapter(false);
            popViewController();
        }
        else if (actionIdentifier == ACTION_CANCEL) {
            popViewController();
        }
        // Every action, done and cancel included, is also passed to the base class after the local
        // handling.
        super.onAction(actionIdentifier);
    }

    @Override
    protected boolean onEnableAdvancedOptionsEditing() {
        return true;
    }

    @Override
    protected int onGetTitleResId() {
       return R.string.main_menuitemeditor_editwebsite_title;
    }

    @Override
    protected void onDestroyView() {
        // The new object's reference is disposed whether done or cancel closed the dialog.
        if (mNewMenuCppObjRef != null) {
            mNewMenuCppObjRef.dispose();
        }
        super.onDestroyView();
    }
    
    private void modelViewAdapter(boolean toView) {
        EditText editTitle = (EditText)mContent.findViewById(R.id.private_menu_edit_website_title);
        EditText editUrl = (EditText)mContent.findViewById(R.id.private_menu_edit_website_url);
        CheckBox checkKeepWebsiteInCache = (CheckBox)mContent.findViewById(R.id.private_menu_edit_website_keepopen);
        CheckBox checkAlwayShowNavbar = (CheckBox)mContent.findViewById(R.id.private_menu_edit_website_shownavbar);
        
        String identifier = "";
        String title = "";
        String url = "";
        Boolean keepWebsiteInCache = false;
        Boolean showAlwaysNavbar = false;
        
        if (toView) {
            if (mParams == null) {
                // The params are read back from the new object, so the form starts with that
                // object's values.
                long websiteMenuPeer = NVPrivateUserMenu.createNewWebSite();
                mParams = NVPrivateUserMenu.getMenuParams(websiteMenuPeer);
                
                mNewMenuCppObjRef = new CppObjectReference(websiteMenuPeer, false);
            }
            
            // Any other length leaves the empty defaults in the form and sets no identifier.
            if (mParams != null && mParams.length == 5) {
                identifier = (String)mParams[0];
                mAdvancedOptions.setIdentifier(identifier);
                title = (String)mParams[1];
                url = (String)mParams[2];
                keepWebsiteInCache = (Boolean)mParams[3];
                showAlwaysNavbar = (Boolean)mParams[4];
            }
            
            editTitle.setText(title);
            editUrl.setText(url);
            // The hint shows only while the url field is empty.
            editUrl.setHint("http://");
            checkKeepWebsiteInCache.setChecked(keepWebsiteInCache);
            checkAlwayShowNavbar.setChecked(showAlwaysNavbar);
        }
        else {
            identifier = mAdvancedOptions.getIdentifier();
            title = editTitle.getText().toString();
            url = editUrl.getText().toString();
            keepWebsiteInCache = checkKeepWebsiteInCache.isChecked();
            showAlwaysNavbar = checkAlwayShowNavbar.isChecked();

            Object params[] = {identifier, 
                               title, 
                               url, 
                               keepWebsiteInCache, 
                               showAlwaysNavbar, 
                               };
            // A new object gets its values before it is added. Without a new object, mMenuPeer is
            // the edited item itself rather than a parent menu.
            if (mNewMenuCppObjRef != null) {
                NVPrivateUserMenu.setMenuParams(mNewMenuCppObjRef.getCppObject(), params);
                // A newly created website is added to the parent menu here.
                NVPrivateUserMenu.putItemInMenu(mMenuPeer, mNewMenuCppObjRef.getCppObject());
            }
            else {
                NVPrivateUserMenu.setMenuParams(mMenuPeer, params);
            }
        }
        
    }
}
