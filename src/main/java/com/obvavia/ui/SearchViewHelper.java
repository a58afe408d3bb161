/*
 * Wraps a platform SearchView set up from the activity's searchable info and connects it to the
 * app's Activity, which supplies the current scope and initial query and receives text changes and
 * scope clicks. Scopes appear as the SearchView's suggestion list through a cursor-backed adapter,
 * with the current scope shown in bold. InternalListener routes the callbacks. Losing focus
 * reports the text and collapses the view. Gaining focus or accepting a scope click first shows
 * the scope name, then restores that scope's initial query 250 ms later. Instances come only from
 * create, which returns null below OS version 11.
 */
package com.obvavia.ui;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obvavia.Application;
import com.obvavia.longrange.R;

import java.util.ArrayList;
import java.util.Collection;

@SuppressLint("NewApi")
public class SearchViewHelper {

    /**
     * Row positions equal scope indexes, so the row at currentSearchScope is bolded; other rows
     * are set back to the default typeface because rows are recycled through convertView.
     */
    @SuppressLint("NewApi")
    class SearchScopeAdapter extends SimpleCursorAdapter {

        public SearchScopeAdapter(Iterable<String> scopes) {
            super(mActivity, R.layout.search_suggestion_item, createCursor(scopes), new String[] { "text" },
                    new int[] { R.id.text }, 0);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            Typeface styledTypeface = Typeface.DEFAULT;
            if (position == mActivity.currentSearchScope()) {
                styledTypeface = Typeface.DEFAULT_BOLD;
            }
            View textView = view.findViewById(R.id.text);
            if (textView instanceof TextView) {
                ((TextView) textView).setTypeface(styledTypeface);
            }
            return view;
        }

    }

    private final Activity mActivity;
    private final SearchView mSearchView;
    private final InternalListener mInternalListener;
    /**
     * Copy of the scopes indexed by scope number; resetQueryDelayed uses it to show the current
     * scope's name.
     */
    private final ArrayList<String> mScopeStrings;
    /**
     * Latest text reported by onQueryTextChange; an empty string until the first change.
     */
    private String mQuery;

    /**
     * Private so that instances come only through create, after the OS version check.
     */
    private SearchViewHelper(Activity activity) {
        mQuery = "";
        mInternalListener = new InternalListener();
        mScopeStrings = new ArrayList<String>();
        mActivity = activity;
        mSearchView = new SearchView(mActivity);
        final SearchManager searchManager = (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
        final SearchableInfo info = searchManager.getSearchableInfo(mActivity.getComponentName());
        mSearchView.setSearchableInfo(info);
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextFocusChangeListener(mInternalListener);
        mSearchView.setOnQueryTextListener(mInternalListener);
        mSearchView.setOnSuggestionListener(mInternalListener);
    }

    /**
     * SearchView exists only from API level 11.
     */
    public static boolean isSupported() {
        return Application.getOSVersion() >= 11;
    }

    public static SearchViewHelper create(Activity activity) {
        if (isSupported()) {
            return new SearchViewHelper(activity);
        }
        return null;
    }

    /**
     * The scopes replace those of the form shown before.
     */
    public void setScopes(Collection<String> scopes) {
        if (scopes != null) {
            mSearchView.setSuggestionsAdapter(new SearchScopeAdapter(scopes));
            mScopeStrings.clear();
            mScopeStrings.addAll(scopes);
        }
    }

    public void resetQueryDelayed() {
        // The scope and its initial query are read now, so a scope change during the 250 ms delay
        // does not change the text that is restored. The scope name is shown at once, or a single
        // space if the index falls outside the stored scopes. Both queries are set with submit
        // false, so neither triggers a search.
        final int scopeIndex = mActivity.currentSearchScope();
        final String initialQuery = mActivity.initialSearchQuery(scopeIndex);
        Runnable resetQuery = new Runnable() {

            @Override
            public void run() {
                mSearchView.setQuery(initialQuery, false);
            }
        };
        String query = " ";
        if (mScopeStrings != null && scopeIndex >= 0 && scopeIndex < mScopeStrings.size()) {
            query = mScopeStrings.get(scopeIndex);
        }
        mSearchView.setQuery(query, false);
        Application.runOnMainThreadWithDelay(resetQuery, 250);
    }

    public String getQuery() {
        return mQuery;
    }

    public void assignToMenuItem(MenuItem menuItem) {
        // Collapsing first makes the view start iconified when it is attached to the menu item.
        collapseActionView();
        menuItem.setActionView(mSearchView);
    }

    public void collapseActionView() {
        // onActionViewCollapsed is used from API 14; older versions fall back to iconifying.
        if (Application.getOSVersion() >= 14) {
            mSearchView.onActionViewCollapsed();
        } else {
            mSearchView.setIconified(true);
        }
    }

    public void setQuery(String query) {
        mSearchView.setQuery(query, false);
    }

    public void expandActionView() {
        if (Application.getOSVersion() >= 14) {
            mSearchView.onActionViewExpanded();
        } else {
            mSearchView.setIconified(false);
        }
    }

    private void notifyQueryTextChanged() {
        int scope = mActivity.currentSearchScope();
        // Reads the live text from the SearchView rather than mQuery.
        String query = mSearchView.getQuery().toString();
        mActivity.onSearchQueryTextChanged(scope, query);
    }

    private static MatrixCursor createCursor(Iterable<String> scopes) {
        // CursorAdapter requires an _id column; ids run 0 to n-1 in iteration order, matching the
        // adapter positions, and null scopes give an empty cursor.
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "text" });
        if (scopes != null) {
            int index = 0;
            for (String scope : scopes) {
                cursor.addRow(new Object[] { index, scope });
                index++;
            }
        }
        return cursor;
    }

    private class InternalListener implements View.OnFocusChangeListener, SearchView.OnSuggestionListener,
            SearchView.OnQueryTextListener {

        /**
         * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View,
         *      boolean)
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Reacts only to focus changes of its own SearchView.
            if (v == mSearchView) {
                if (!hasFocus) {
                    notifyQueryTextChanged();
                    collapseActionView();
                } else {
                    resetQueryDelayed();
                    mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                }
            }
        }

        /**
         * @see android.widget.SearchView.OnQueryTextListener#onQueryTextSubmit(java.lang.String)
         */
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves the SearchView's default submit handling in place.
            return false;
        }

        /**
         * @see android.widget.SearchView.OnQueryTextListener#onQueryTextChange(java.lang.String)
         */
        @Override
        public boolean onQueryTextChange(String newText) {
            mQuery = newText;
            return false;
        }

        /**
         * @see android.widget.SearchView.OnSuggestionListener#onSuggestionSelect(int)
         */
        @Override
        public boolean onSuggestionSelect(int position) {
            // Returning true stops the SearchView from rewriting the query with the highlighted
            // suggestion.
            return true;
        }

        /**
         * @see android.widget.SearchView.OnSuggestionListener#onSuggestionClick(int)
         */
        @Override
        public boolean onSuggestionClick(int position) {
            // The current text is reported under the old scope before the click is handled; the
            // query is reset only if the activity accepts the click, and returning true stops the
            // SearchView's default suggestion handling.
            notifyQueryTextChanged();
            if (mActivity.onSearchScopeClick(position)) {
                resetQueryDelayed();
            }
            return true;
        }

    }

}
