/*
 * Shows a dialog that lists the stored credentials of one type from a CredentialManager. From that
 * list the user can pick one, add a new one, edit one, or delete one after a confirm step.
 * onGetContentView builds the ListView and the inner Adapter, and the Adapter turns the manager's
 * credential handles into ItemData rows. A row tap records that row's key and pops the controller.
 * Editing dialogs share the InternalListener, so dismissing any of them reloads the list. The
 * style bits in mStyleFlag are read by the content, toolbar, title and loading methods, so
 * enableStyle only affects those that run after it.
 */
package com.obvavia.longrange.privatemenu;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvavia.AppResourceManager;
import com.obvavia.BitUtil;
import com.obvavia.EventInfo;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.CredentialManager;
import com.obvavia.longrange.CredentialManager.CredentialType;
import com.obvavia.longrange.NVCredential;
import com.obvavia.longrange.R;
import com.obvavia.ui.Toolbar;
import com.obvavia.ui.ViewController;

import java.util.ArrayList;

public class CredentialPickingViewController extends DialogViewController 
{
	/**
	 * Lets the owner supply default parameters for credentials created through the add action. The
	 * delegate may be null, in which case no defaults are set.
	 */
	public interface CredentalPickingViewControllerDelegate
	{
		public String[] onGetEditingControllerDefaultParams( CredentialType credentialTypeIn );
	}
	
	// contructor
	public CredentialPickingViewController( CredentialType credentialTypeIn, CredentialManager mgrIn, CredentalPickingViewControllerDelegate delegateIn)
	{
		// With no manager passed in, this controller creates its own and flags it so that
		// onDestroyView disposes it. A manager passed in by the caller is never disposed here.
		if( mgrIn == null )
		{
			mMgr = new CredentialManager();
			mDisposeCredentialMgr = true;
		}
		else
		{
			mMgr = mgrIn;
		}
		
		mType = credentialTypeIn;
		
		mDelegate = delegateIn;
		
		
		// Both styles start on, giving mStyleFlag 1 | 2 = 3. Callers switch one off with
		// enableStyle(style, false).
		enableStyle( STYLE_SELECTABLE, true );
		enableStyle( STYLE_CREATE_NEW, true );
	}
	
	// public methods
	// style
	public static int STYLE_SELECTABLE   		= 1;
	public static int STYLE_CREATE_NEW   		= 2;
	/**
	 * Stores in mStyleFlag whatever BitUtil.set returns for the given on/off value, current flags
	 * and style value.
	 */
	public void enableStyle( int style, boolean isOn)
	{
		mStyleFlag = BitUtil.set( isOn, mStyleFlag, style);
	}
	/**
	 * Returns the key of the last tapped row. This is an empty string for the "not using
	 * credential" row, and null if the tapped position had no item or no row has been tapped yet.
	 */
	public String getSelectedCredentialKey()
	{
		return mSelectedCredentialKey;
	}
	
	/**
	 * Reloads the rows from the manager and sets the adapter again so the ListView redraws. It
	 * needs onGetContentView to have run first, because mAdapter and mList are created there.
	 */
	public void refresh()
	{
		mAdapter.loadData();
		mList.setAdapter(mAdapter);
	}
	
	// Derived methods
	// in DialogViewController
	@Override
	protected void onAction(int tag) 
	{
		if( tag == ACTION_ADD )
		{
			// The editor shares mMgr, so a new credential lands in the same manager this list
			// reads from.
			CredentialEditingViewController controller = new CredentialEditingViewController(mMgr);
			if( mDelegate != null )
				controller.setDefaultParams( mDelegate.onGetEditingControllerDefaultParams( mType ));
			controller.setNewCredential(mType);
			// When the editor is dismissed, the shared listener refreshes the list, so the new
			// credential appears.
			controller.setOnDismissListener(mListener);
			controller.showViewControllerAsDialog();
		}
		else if( tag == ACTION_CANCEL)
		{
			// Closes without touching mSelectedCredentialKey. The button is labelled Done or
			// Cancel depending on STYLE_CREATE_NEW.
			popViewController();
		}
	}
	
	// in DialogViewController
	@Override
	protected View onGetContentView(LayoutInflater inflater) 
	{
		// create list
		mAdapter = new Adapter();
		mList = new ListView( getContext());
		mList.setAdapter(mAdapter);
		// Row taps are wired only in selectable mode. Otherwise a tap does nothing, and rows act
		// only through their edit and delete buttons.
		if( isStyleEnabled(STYLE_SELECTABLE))
			mList.setOnItemClickListener(mListener); // like a button
		return mList;
	}
	
	// in DialogViewController
    @Override
    protected Toolbar.ButtonItem[] onGetToolbarItems()
    {
    	Toolbar.ButtonItem[] cmds = null;
    	// With create-new on, the toolbar has an add icon on the right and Done on the left;
    	// without it, only Cancel on the left.
    	if( isStyleEnabled( STYLE_CREATE_NEW ) )
    	{
	    	cmds = new Toolbar.ButtonItem[] 
	    		    { 
	    				new Toolbar.ButtonItem( ACTION_ADD, "", R.drawable.add_20, HorizontalAlignment.RIGHT ),
	    				new Toolbar.ButtonItem( ACTION_CANCEL, R.string.main_cmd_done, 0, HorizontalAlignment.LEFT ),
	    			};
    	}
    	else
    	{
    		cmds = new Toolbar.ButtonItem[]
    		{
    			new Toolbar.ButtonItem( ACTION_CANCEL, R.string.main_cmd_cancel, 0, HorizontalAlignment.LEFT ),	
    		};
    	}
    	return cmds; 
    }

	@Override
	protected int onGetTitleResId() 
	{
		if( isStyleEnabled( STYLE_SELECTABLE))
			return R.string.main_credentialselector_title;
		else
			return R.string.main_credentialmanager_list_section_title;
	}
	
	@Override
	protected boolean onEnableAdvancedOptionsEditing() 
	{
		// Returning false keeps the base class from appending its gear button, so this list has no
		// advanced-options action.
		return false;
	}
	
	@Override
	protected void onDestroyView() 
	{
		// Saves before any dispose, so changes made in the editing dialogs are kept whether or not
		// this controller owns the manager.
		mMgr.saveChanges();
		if( mDisposeCredentialMgr )
			if( mMgr != null )
				mMgr.dispose();
		super.onDestroyView();
	}
	
	// private methods
	private boolean isStyleEnabled( int style )
	{
		return BitUtil.isOn(mStyleFlag, style);
	}
	// private variable
	private final int ACTION_ADD = 1;
	/**
	 * Tags 1 and 2 differ from the tag 0 the base class uses for advanced options.
	 */
	private final int ACTION_CANCEL = 2;
	
	private int mStyleFlag = 0;
	
	/**
	 * One instance serves both as the row click handler and as the dismiss listener for every
	 * editor opened here.
	 */
	InternalListener mListener = new InternalListener();
	
	private boolean mDisposeCredentialMgr = false;
	private CredentialManager mMgr;
	private CredentialType mType;
	private ListView  mList;
	private Adapter   mAdapter;
	
	private CredentalPickingViewControllerDelegate mDelegate;
	
	/**
	 * Stays null until a row is tapped.
	 */
	private String mSelectedCredentialKey;
	// private class
	// internal listener
	private class InternalListener implements AdapterView.OnItemClickListener, ViewController.OnDismissListener 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if( parent != null )
			{
				// This goes through Adapter.getItem, which returns null for positions past the
				// end. That null becomes a null selection.
				ItemData data = (ItemData)parent.getItemAtPosition(position);
				if( data != null )
					mSelectedCredentialKey = data._key;
				else
					mSelectedCredentialKey = null;
			}
			// The controller is popped after every tap, even when parent is null and nothing was
			// recorded.
			popViewController();
		}
		
		@Override
		public void onDismiss( ViewController vc, EventInfo info )
		{
			// Every editor dismissal, saved or cancelled, reloads the rows from the manager.
			refresh();
		}
	}
	
	// item data
	private class ItemData
	{
		/**
		 * Native credential handle. It stays 0 for the "not using credential" row, and
		 * removeCredentialPeer relies on that to skip deletion in the manager.
		 */
		public long     _credentialPeer;
		public boolean  _hasIcon = true;
		public boolean  _hasButton = true;
		public boolean  _isValid;
		public String   _name;
		/**
		 * Colour int: 0 leaves the row transparent, while invalid credentials get a translucent
		 * yellow (alpha 100).
		 */
		public int      _bgColor;
		/**
		 * True while the row shows confirm and cancel in place of its normal buttons. It is kept
		 * per item so that recycled row views restore the right buttons.
		 */
		public boolean  _isInDeleting;
		public String   _key;
	};
	// adapter
	private class Adapter extends BaseAdapter
	{
		// constructor
		public Adapter()
		{
			// Loads in the constructor so the list has rows as soon as it is attached.
			loadData();
		}

		@Override
		public int getCount() 
		{
			return _datas.size();
		}

		@Override
		public Object getItem(int position) 
		{
			if( position < _datas.size())
				return _datas.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position) 
		{
			// The id is just the position, so ids are not stable across reloads or deletions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			return setItem( convertView, position );
		}

		// load data from mgr
		public void loadData()
		{
			// Clearing first keeps repeated refresh calls from duplicating rows.
			_datas.clear();
			
			// In selectable mode, row 0 is the "not using credential" entry with key "", no icon
			// and no buttons. Picking it yields "" rather than null.
			if( isStyleEnabled(STYLE_SELECTABLE))
			{
				ItemData data = new ItemData();
				data._hasIcon = false;
				data._hasButton = false;
				data._key = "";
				data._name = AppResourceManager.getString(R.string.main_credentialselector_text_notusingcredential);
				_datas.add(data);
			}
			
			// Only credentials of mType are requested. A null result leaves at most the
			// placeholder row.
			long[] array = mMgr.getAllCredentialsWithAllowedTypes(new CredentialManager.CredentialType[] { mType});
			if( array == null )
				return;
			
			ItemData data;
			for( int i=0; i<array.length; i++ )
			{
				// A zero handle is treated as no credential and skipped.
				if( array[i] == 0 )
					continue;
				
				data = new ItemData();
				data._credentialPeer = array[i];
				data._isValid = NVCredential.isDetailsValid( data._credentialPeer);
				data._key = NVCredential.getKey(data._credentialPeer);
				data._name = CredentialManager.getCredentialTitle( mMgr, data._key );
				data._bgColor = data._isValid ? 0 : Color.argb(100, 255, 232, 127);
				// A null or empty title falls back to a "no title" string, so every row shows
				// text.
				if( data._name == null || data._name.length() == 0)
					data._name = AppResourceManager.getString(R.string.main_credentialselector_text_notitle);
				
				_datas.add(data);
			}
		}
		// private inner class
		private class ItemWidgetHolder
		{
			// init
			public ItemWidgetHolder()
			{
				// _icon is created by its field initializer, which runs before this constructor
				// body, so it can be used before the other widgets exist.
				_icon.setImageResource( R.drawable.keys_big );
				_title = new TextView( getContext() );
				_title.setMaxLines( 2 );
				
				_editButton = new ImageButton( getContext() );
				_editButton.setBackgroundColor( 0 );
				_editButton.setImageResource(R.drawable.settings);
				_editButton.setOnClickListener(new android.view.View.OnClickListener() 
				{
					public void onClick(View arg0) 
					{
						CredentialEditingViewController controller;
						controller = new CredentialEditingViewController(mMgr);
						// Reads the holder's _credentialPeer at click time. setItem rewrites that
						// field when the view is rebound, so the editor opens whichever credential
						// the row shows now.
						controller.setCredentialPeer( _credentialPeer );
						controller.setOnDismissListener(mListener);
						controller.showViewControllerAsDialog();
					}
				});
				_delButton = new ImageButton( getContext() );
				_delButton.setBackgroundColor( 0 );
				_delButton.setImageResource(R.drawable.trash_gray);
				_delButton.setOnClickListener(new android.view.View.OnClickListener() 
				{
					public void onClick(View arg0) 
					{	
						// Swaps the delete button for confirm and cancel. It also records the
						// pending state in the item, so the state survives when the view is
						// recycled.
						_okButton.setVisibility(View.VISIBLE);
						_cancelButton.setVisibility(View.VISIBLE);
						_delButton.setVisibility(View.GONE);
						
						setCredentialInDeleting(_credentialPeer, true);
					}
				});
				_okButton = new Button( getContext() );
				_okButton.setText(R.string.main_privatemenueditor_cmd_confirm);
				_okButton.setVisibility( View.GONE);
				_okButton.setOnClickListener(new android.view.View.OnClickListener() 
				{
					public void onClick(View view) 
					{
						view.setVisibility(View.GONE);
						_cancelButton.setVisibility(View.GONE);
						_delButton.setVisibility(View.VISIBLE);
						// Removes the item and the credential in the manager, then sets the
						// adapter again so the list redraws without that row.
						removeCredentialPeer(_credentialPeer);
						mList.setAdapter(mAdapter);
					}
				});
				_cancelButton = new Button( getContext() );
				_cancelButton.setText(R.string.main_cmd_cancel);
				_cancelButton.setVisibility( View.GONE);
				_cancelButton.setOnClickListener(new android.view.View.OnClickListener() 
				{
					public void onClick(View view) 
					{
						view.setVisibility(View.GONE);
						_okButton.setVisibility(View.GONE);
						_delButton.setVisibility(View.VISIBLE);
						// Clears the pending flag so a later rebind shows the delete and edit
						// buttons again.
						setCredentialInDeleting(_credentialPeer, false);
					}
				});
			}
			
			// data
			public long _credentialPeer;
			// ui element
			public ImageView   _icon = new ImageView( getContext() );
			public TextView    _title;
			public Button      _okButton;
			public Button      _cancelButton;
			public ImageButton _editButton;
			public ImageButton _delButton;
		};
		
		/**
		 * Drops the first item with this handle. The manager is asked to delete only for non-zero
		 * handles, so the placeholder row (handle 0) would leave only the list.
		 */
		private void removeCredentialPeer( long peer )
		{
			for( int i=0; i<_datas.size(); i++ )
			{
				if( _datas.get(i)._credentialPeer == peer )
				{
					_datas.remove(i);
					if( peer != 0 )
						mMgr.removeCredential(peer);
					break;
				}
			}
		}
		
		/**
		 * Items are matched by handle rather than position, and only the first match is changed.
		 */
		private void setCredentialInDeleting( long peer, boolean value )
		{
			for( int i=0; i<_datas.size(); i++ )
			{
				if( _datas.get(i)._credentialPeer == peer )
				{
					_datas.get(i)._isInDeleting = value;
					break;
				}
			}
		}
		// private method
		private View setItem( View convertView, int position )
		{
			View view;
	    	ItemWidgetHolder holder;
	    	// A new row view gets its holder stored as the tag. A recycled convertView gives back
	    	// that holder through getTag.
	    	if( convertView == null )
	    	{
	    		holder = new ItemWidgetHolder();
	    		
	    		LinearLayout linearLayout = new LinearLayout( getContext() );
				linearLayout.setTag(holder);
	    		view = linearLayout;
	    		
	    		linearLayout.addView(holder._icon);
	    		// Weight 1 lets the title take the free width, pushing the buttons to the right
	    		// edge.
	    		linearLayout.addView(holder._title, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f ));
	    		linearLayout.addView(holder._delButton);
	    		linearLayout.addView(holder._okButton);
	    		linearLayout.addView(holder._cancelButton);
	    		linearLayout.addView(holder._editButton);
	    		linearLayout.setGravity( Gravity.CENTER_VERTICAL);
	    		// Blocking focus on the child buttons keeps the whole row clickable for
	    		// onItemClick, while the buttons still get their own clicks.
	    		linearLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	    	}
	    	else
	    	{
	    		view = convertView;
	    		holder = (ItemWidgetHolder)(view.getTag());
	    	}
	    	
	    	// A position past the end returns the view without rebinding it.
	    	if( position < _datas.size() )
	    	{
	    		ItemData currentData = _datas.get(position);
	    		
	    		holder._credentialPeer = currentData._credentialPeer;
	    		holder._icon.setVisibility(currentData._hasIcon ? View.VISIBLE : View.INVISIBLE);
	    		// For the placeholder row, edit and delete become INVISIBLE so they keep their
	    		// space, while confirm and cancel are removed with GONE.
	    		if( currentData._hasButton == false )
	    		{
		    		holder._delButton.setVisibility( View.INVISIBLE );
		    		holder._editButton.setVisibility( View.INVISIBLE );
		    		holder._okButton.setVisibility( View.GONE );
		    		holder._cancelButton.setVisibility( View.GONE );
	    		}
	    		else
	    		{
	    			// Normal rows show either delete and edit, or confirm and cancel, depending on
	    			// whether a delete is pending.
	    			holder._delButton.setVisibility( currentData._isInDeleting ? View.GONE : View.VISIBLE );
		    		holder._editButton.setVisibility( currentData._isInDeleting ? View.GONE : View.VISIBLE );
		    		holder._okButton.setVisibility( currentData._isInDeleting ? View.VISIBLE : View.GONE );
		    		holder._cancelButton.setVisibility( currentData._isInDeleting ? View.VISIBLE : View.GONE );
	    		}
	    		
	    		holder._title.setText( currentData._name );
	    		
	    		// An invalid credential shows the urgent icon. The placeholder is never valid, but
	    		// its icon is already hidden above.
	    		if( currentData._isValid )
	    			holder._icon.setImageResource(R.drawable.keys_big);
	    		else
	    			holder._icon.setImageResource(R.drawable.urgent);
	    		
	    		// The background is set on every bind so a recycled view does not keep the
	    		// previous row's colour.
	    		view.setBackgroundColor( currentData._bgColor );
	    	}
	    	return view;
		}
		
		// private variable
	    private ArrayList<ItemData> _datas = new ArrayList<ItemData>();
	    
	}; // adapter
}
