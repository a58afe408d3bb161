/*
 * Shows every server profile as a checkable row and exports the checked ones through a native
 * call. onCreateView fetches the native profile list and wraps each entry in a ListViewItemModel
 * holding its name, native pointer and checked flag. ListViewAdapter draws those models, and row
 * taps and the select-all box change only the models' flags before asking for a redraw. The export
 * button gathers the checked pointers in list order and passes them, with the three option boxes,
 * to _exportServerProfiles. The pointers stay valid only until onDestroyView disposes the native
 * list.
 */
package com.obvavia.longrange;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvavia.ReferenceToNativeObjectList;
import com.obvavia.ui.ViewController;

import java.util.ArrayList;

public class ExportServerProfilesViewController extends ViewController
{
	/**
	 * Owns the native profile list; the pointers copied into mItems belong to it, so it is kept
	 * alive until onDestroyView.
	 */
	private ReferenceToNativeObjectList mServerProfiles;
	private ListViewItemModel[] mItems;
	private ListViewAdapter mAdapter;

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		setTitle(R.string.main_toolssettings_text_exportserverprofiles);
		
		View view = inflater.inflate(R.layout.export_serverprofiles_view, null);
	
		// init data
		mServerProfiles = NVServerProfile.getAllProfiles();
		// One model per profile, in the native list's order, all unchecked at first.
		mItems = new ListViewItemModel[mServerProfiles.size()];
		for (int i = 0; i < mServerProfiles.size(); i++)
		{
			long serverProfilePtr = mServerProfiles.get(i).nativeObject();
			String profileName = NVServerProfile.getProfileName(serverProfilePtr);
			mItems[i] = new ListViewItemModel(false, profileName, serverProfilePtr);
		}
		mAdapter = new ListViewAdapter(getContext(), mItems);

		ListView listview = (ListView) view.findViewById(R.id.export_serverprofile_listview);
		listview.setAdapter(mAdapter);		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				   ListViewItemModel item = (ListViewItemModel) parent.getItemAtPosition(position);
				   // The checked state lives in the model rather than the row view, because rows
				   // are recycled and getView redraws each row from its model.
				   item.checked = !item.checked;
				   // force redraw
				   ((BaseAdapter)parent.getAdapter()).notifyDataSetChanged();
			   }
		});
		
		// fields
		final CheckBox exportUsername = (CheckBox) view.findViewById(R.id.export_serverprofile_exportusername);
		final CheckBox exportPassword = (CheckBox) view.findViewById(R.id.export_serverprofile_exportpassword);
		final CheckBox exportAsOneUrl = (CheckBox) view.findViewById(R.id.export_serverprofile_exportasoneurl);
		
		CheckBox selectall = (CheckBox) view.findViewById(R.id.export_serverprofile_selectall);
		selectall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			// Sets every row to the select-all state, so unchecking it also clears rows that were
			// checked one by one.
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if(mItems != null) {
					for(ListViewItemModel i : mItems) {
						i.checked = checked;
					}
					
					// Passes the same array back; its only effect is to call notifyDataSetChanged
					// so the visible rows redraw.
					mAdapter.updateItems(mItems);
				}
			}
		});

		// export
		Button exportbutton = (Button) view.findViewById(R.id.export_serverprofile_exportbutton);
		exportbutton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				if(mItems != null) {

					// add server profile ids
					ArrayList<Long> serverProfilePtrList = new ArrayList<Long>();
					for (ListViewItemModel i : mItems) {
						if(i.checked)
							serverProfilePtrList.add(i.serverProfilePtr);
					}
					// Unboxes into the primitive array the native signature needs; if no row is
					// checked, an empty array is still passed on.
					long[] serverProfilePtrs = new long[serverProfilePtrList.size()];
					for (int i = 0; i < serverProfilePtrList.size(); i++) {
						serverProfilePtrs[i] = serverProfilePtrList.get(i);
					}

					// export
					_exportServerProfiles(serverProfilePtrs, exportUsername.isChecked(), exportPassword.isChecked(), exportAsOneUrl.isChecked());					
				}
			}
		});

		// The layout is inflated with no parent and wrapped in a ScrollView, so the whole form
		// scrolls as one.
		ScrollView scrollView = new ScrollView(container.getContext());
		scrollView.addView(view);
		return scrollView;
	}
	
	@Override
	protected void onDestroyView()
	{
		// dispose original profiles
		if(mServerProfiles != null) {
			// mItems still holds pointers taken from this list, so they must not reach native code
			// after it is disposed.
			mServerProfiles.dispose();
			mServerProfiles = null;
		}
	}

	private class ListViewAdapter extends BaseAdapter {
		private final Context context;
		private ListViewItemModel[] values;

		public ListViewAdapter(Context context, ListViewItemModel[] values) {
			this.context = context;
			this.values = values;
		}
		
		public void updateItems(ListViewItemModel[] items) {
			this.values = items;
			this.notifyDataSetChanged();
		}

		public int getCount() {
			return values.length;
		}

		public Object getItem(int position) {
			return values[position];
		}

		public long getItemId(int position) {
			// Row ids are just positions; the click listener reads the model through
			// getItemAtPosition, not through the id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView can be cast safely here because this adapter only ever
			// creates ListViewItemView rows.
			ListViewItemView itemView;
			if(convertView == null)
				itemView = new ListViewItemView(getContext());
			else
				itemView = (ListViewItemView)convertView;
			
			itemView.setChecked(values[position].checked);
			itemView.setText(values[position].text);
			return itemView;
		}
	}
	
	/*
	 * Wrapper class for serving listview data
	 */
	private class ListViewItemModel {
		public boolean checked;
		public String text;
		public long serverProfilePtr;
		
		ListViewItemModel(boolean selected, String text, long serverProfilePtr) {
			this.checked = selected;
			this.text = text;
			this.serverProfilePtr = serverProfilePtr;
		}
	}
	
	
	/*
	 * Custom layout class, contains a checkbox and a text view.
	 */
	private class ListViewItemView extends LinearLayout {
		private CheckBox mCheckbox;
		private TextView mTextView;
		
		public ListViewItemView(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			// Together with the non-clickable checkbox, this keeps the children from taking focus
			// or clicks, so a tap on the row reaches the ListView's item click listener.
			setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			
			mTextView = new TextView(getContext());
			mCheckbox = new CheckBox(getContext());
			mCheckbox.setClickable(false);
			addView(mCheckbox);
			addView(mTextView);
		}
		
		public void setChecked(boolean checked) {
			mCheckbox.setChecked(checked);
		}
		
		public void setText(String text) {
			mTextView.setText(text);
		}
	}

	// b1: export USERNAME?
	// b2: export PASSWORD?
	// b3: export as one URL?
	private static native void _exportServerProfiles(long[] hServerProfilePtrs, boolean exportUsername, boolean exportPassword, boolean exportAsOneUrl);
}
