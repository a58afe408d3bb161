/*
 * Lists the open sessions reported by native code and lets the user switch to one, close one, or
 * close all of them. The list data is loaded once, when the adapter is created in the constructor,
 * from the flat array returned by _getSessionList; later changes go through mListDatas. Tapping a
 * row switches to its session and closes the dialog. Each row's close button first turns into a
 * confirm and cancel pair, and only confirm calls _closeSession. The per-row confirm state lives
 * in ListData rather than in the recycled row view, so update can restore it whenever a row is
 * rebound.
 */
package com.obvavia.longrange.privatemenu;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvavia.EventInfo;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.R;
import com.obvavia.ui.CommonDialog;
import com.obvavia.ui.Toolbar;

import java.util.ArrayList;

public class SessionOrganizerViewController extends DialogViewController {
    private ListView mList;
    private ArrayList<ListData> mListDatas;
    private Adapter mAdapter;
    
    /**
     * mListDatas must exist before the Adapter is constructed, because the Adapter's constructor
     * calls loadData, which clears and fills that list.
     */
    public SessionOrganizerViewController() {
        mListDatas = new ArrayList<ListData>();
        mAdapter = new Adapter();
    }
    
    private final int ACTION_CANCEL = 1;
    private final int ACTION_CLOSE_ALL = 2;
    
    private native Object[] _getSessionList();
    private native void _switchToSession(String sessionKey);
    private native void _closeSession(String sessionKey);
    private native void _closeAll();
    private native boolean _isActive(String sessionKey);
    
    @Override
    protected void onAction(int actionIdentifier) {
        if (actionIdentifier == ACTION_CANCEL) {
            popViewController(); // close dialog
        }
        else if (actionIdentifier == ACTION_CLOSE_ALL) {
            // Only a yes answer closes all sessions and the dialog; any other button leaves the
            // dialog open.
            CommonDialog.askYesNo(getContext(), R.string.main_formsessionorganizer_closeall_question, new CommonDialog.OnDismissListener() {
                
                public void onDismiss(CommonDialog dialog, EventInfo info, CommonDialog.ButtonItem buttonClicked) {
                    if (buttonClicked == CommonDialog.BUTTON_YES) {
                        SessionOrganizerViewController.this._closeAll();
                        SessionOrganizerViewController.this.popViewController(); // close dialog
                    }
                }
            });
        }
    }

    @Override
    protected boolean onEnableAdvancedOptionsEditing() {
        return false;
    }

    @Override
    protected View onGetContentView(LayoutInflater layoutInflater) {
        mList = new ListView(getContext());
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                // getItemAtPosition returns the adapter's getItem value, which is the ListData for
                // that row.
                ListData listData = (ListData)parent.getItemAtPosition(position);
                
                _switchToSession(listData._sessionKey);
                popViewController(); // close dialog
            }
        });
        
        return mList;
    }
    @Override
    protected int onGetTitleResId() {
       return R.string.main_formsessionorganizer_title;
    }

    @Override
    protected Toolbar.ButtonItem[] onGetToolbarItems() {
        Toolbar.ButtonItem[] items = new Toolbar.ButtonItem[] { 
                        new Toolbar.ButtonItem(ACTION_CANCEL, R.string.main_cmd_cancel, 0, HorizontalAlignment.LEFT), 
                        new Toolbar.ButtonItem(ACTION_CLOSE_ALL, R.string.main_formsessionorganizer_closeall_button, 0, HorizontalAlignment.RIGHT), 
                        };
        return items;
    }
    
    /**
     * Adapter over mListDatas; the item id is simply the position.
     */
    private class Adapter extends BaseAdapter {
        public Adapter() {
            loadData();
        }

        @Override
        public int getCount() {
            return mListDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mListDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A row view is built only when none is recycled. Otherwise the holder stored in the
            // view's tag is rebound to the data at the new position.
            if (convertView == null) {

                LinearLayout layout = new LinearLayout(getContext());
                convertView = layout;
                
                ListItemViewHolder holder = new ListItemViewHolder();
                
                holder.update(mListDatas.get(position));
                
                layout.setGravity(Gravity.CENTER_VERTICAL);
                // Blocking descendant focus stops the buttons from taking focus from the row, so
                // tapping the row still fires the list's item click.
                layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);                
                layout.setTag(holder);
                layout.addView(holder._icon);
                // Weight 1 lets the title take the width that is left, pushing the three buttons
                // to the right end of the row.
                layout.addView(holder._title, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                        1));
                layout.addView(holder._closeButton);
                layout.addView(holder._okButton);
                layout.addView(holder._cancelButton);
                
                
            } else {
                ListItemViewHolder holder = (ListItemViewHolder) convertView.getTag();
                holder.update(mListDatas.get(position));
            }
            return convertView;
        }
        
        // The session list holds title and session key pairs one after another.
        public void loadData() {
            mListDatas.clear();
            
            Object [] objects = _getSessionList();
            int i=0;
            
            while (i < objects.length) {
                ListData data = new ListData();
                // A null title becomes an empty string, while a null key stays null, which later
                // hides the close button.
                data._title = objects[i] != null? (String)objects[i]: ""; 
                i++;
                data._sessionKey = objects[i] != null? (String)objects[i]: null;
                i++;
                
                mListDatas.add(data);
            }
        }
        
        
        /**
         * Holds the views of one row and the ListData bound to it. The button listeners act on
         * whatever _data is current, so a recycled row acts on its new item.
         */
        private class ListItemViewHolder {
            public ImageView _icon;
            public TextView _title;
            public ListData _data;
            public Button _closeButton;
            public Button _okButton;
            public Button _cancelButton;
            
            
            public ListItemViewHolder()
            {
                _icon = new ImageView(getContext());
                _title = new TextView(getContext());
                _closeButton = new Button(getContext());
                _okButton = new Button(getContext());
                _cancelButton = new Button(getContext());
                
                _title.setMaxLines(2);
                
                _closeButton.setText(R.string.main_formsessionorganizer_close);
                _closeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Switches the row into its confirm state and records that in the data, so
                        // the state survives row recycling.
                        _okButton.setVisibility(View.VISIBLE);
                        _cancelButton.setVisibility(View.VISIBLE);
                        _closeButton.setVisibility(View.GONE);
                        _data._isInClosing = true;
                    }
                });
                
                _okButton.setVisibility(View.GONE);
                _okButton.setText(R.string.main_privatemenueditor_cmd_confirm);
                _okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        boolean wasActive = _isActive(_data._sessionKey);
                        _closeSession(_data._sessionKey);

                        // Activity is checked before the session is closed. Closing the active
                        // session, or having no sessions left, closes the dialog.
                        mListDatas.remove(_data);
                        if (mListDatas.size() == 0 || wasActive) {
                            popViewController();
                        }
                        
                        // Setting the adapter again makes the list rebuild its rows from the
                        // shortened mListDatas.
                        mList.setAdapter(mAdapter);
                    }
                });
                
                _cancelButton.setVisibility(View.GONE);
                _cancelButton.setText(R.string.main_cmd_cancel);
                _cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        _okButton.setVisibility(View.GONE);
                        _cancelButton.setVisibility(View.GONE);
                        _closeButton.setVisibility(View.VISIBLE);
                        _data._isInClosing = false;
                    }
                });
                
            }
            
            public void update(ListData data) {
                _data = data;
                _title.setText(data._title);
                
                // The typeface is reset first because a recycled row may still be bold from an
                // active session it showed earlier.
                _title.setTypeface(null, Typeface.NORMAL);
                if (_isActive(data._sessionKey)) {
                    _title.setTypeface(null, Typeface.BOLD);
                }
                
                // A non-empty key shows the window icon; an empty or null key shows the windows
                // icon.
                if (data._sessionKey != null && data._sessionKey.length() > 0) {
                    _icon.setImageResource(R.drawable.window);
                }
                else {
                    _icon.setImageResource(R.drawable.windows);
                }
                _icon.setPadding(10, 0, 10, 0);
                
                // Button visibility comes from the data rather than from the previous binding, so
                // a row in confirm state looks the same after scrolling.
                if (_data._isInClosing) {
                    _okButton.setVisibility(View.VISIBLE);
                    _cancelButton.setVisibility(View.VISIBLE);
                    _closeButton.setVisibility(View.GONE);
                }
                else {
                    _okButton.setVisibility(View.GONE);
                    _cancelButton.setVisibility(View.GONE);
                    _closeButton.setVisibility(View.VISIBLE);
                }
                
                // This runs after the block above, so a null key always ends with the close button
                // hidden. INVISIBLE keeps its space, so the row stays aligned with the others.
                if (data._sessionKey == null) {
                    _closeButton.setVisibility(View.INVISIBLE);
                }
            }
            
        }
    }

    /**
     * One session entry; _isInClosing is true between a tap on close and a confirm or cancel.
     */
    private class ListData {
        public String _title;
        public String _sessionKey;
        public boolean _isInClosing;
    }
}
