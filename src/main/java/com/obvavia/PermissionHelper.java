/*
 * Maps a permission group code to an array of Android permissions, checks whether all of them are
 * granted, and requests them through the app's main activity. create picks the array,
 * checkPermission reads the current grant state, and requestPermission asks the activity and runs
 * the caller's callbacks. After one denial the helper remembers it, and later requests on the same
 * instance do nothing.
 */
package com.obvavia;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.obvavia.ui.Activity;

public class PermissionHelper {

	public static final int PERMISSIONTYPE_CAMERAAUDIO = 0;
	public static final int PERMISSIONTYPE_CAMERA = 1;
	public static final int PERMISSIONTYPE_AUDIORECORD = 2;
	public static final int PERMISSIONTYPE_LOCATION = 3;
	public static final int PERMISSIONTYPE_CALLPHONE = 4;
	
	private boolean mIsPermissionDeniedByUser = false;
	private String[] mPermissions;
	
	public static PermissionHelper create(int permissionType) {

		PermissionHelper helper = new PermissionHelper();
		switch (permissionType) {
		case PERMISSIONTYPE_CAMERAAUDIO:
			helper.mPermissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
			break;
		case PERMISSIONTYPE_CAMERA:
			helper.mPermissions = new String[] { Manifest.permission.CAMERA};
			break;
		case PERMISSIONTYPE_AUDIORECORD:			
			helper.mPermissions = new String[] { Manifest.permission.RECORD_AUDIO };
			break;
		case PERMISSIONTYPE_LOCATION:
			helper.mPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
			break;
		case PERMISSIONTYPE_CALLPHONE:
			helper.mPermissions = new String[] {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
			break;
		// An unknown code leaves mPermissions null. From Android M on, checkPermission then fails
		// inside its loop and returns false, and requestPermission hands null to the activity.
		default:
			break;
		}
		
		return helper;
	}
	
	public boolean checkPermission() 
	{
		// True only once at least one permission has been checked and granted
		boolean granted = false;
		try {
			// Runtime permissions exist only from Android M; earlier versions grant them at
			// install time, so this reports true.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
			{
	    		return true;
	    	}
			
			for(String perm : mPermissions)
			{
				int permissionCheck = ActivityCompat.checkSelfPermission(Application.getMainActivity(), perm);
	    	    
	    	    // A single ungranted permission fails the whole group. For example, with camera
	    	    // granted but audio not, PERMISSIONTYPE_CAMERAAUDIO gives false.
	    	    if (permissionCheck != PackageManager.PERMISSION_GRANTED) 
	    	    {
	    	    	return false;
	    	    }
	    	    granted = true;
			}			
     	} 
		catch (Exception e) 
     	{
     	     // The exception is not rethrown, and the value granted holds at that point is
     	     // returned.
     	     return granted;
     	}
		
		return granted;
	}
	
	public void requestPermission()
	{
		requestPermission(null, null);
	}
	
	public void requestPermission(final Runnable onGrantedRunnable, final Runnable onDeniedRunnable) 
	{
		// Set only by onDenied and never cleared, so once denied this instance stops asking; a new
		// helper from create is needed to ask again.
		if(mIsPermissionDeniedByUser) 
		{
			return;
		}
		
		Activity
		activity = Application.getMainActivity();
		
		activity.requestPermissions(mPermissions, new Activity.PermissionRequestListener() {
			
			@Override
			public void onGranted() 
			{
				if(onGrantedRunnable != null)
				{
					onGrantedRunnable.run();
				}
			}
			
			@Override
			public void onDenied() 
			{
				// Recorded before the callback runs, so a denial callback that calls
				// requestPermission again on this helper returns at once.
				mIsPermissionDeniedByUser = true;
				if(onDeniedRunnable != null)
				{
					onDeniedRunnable.run();
				}
			}
		});

	}
	
}
