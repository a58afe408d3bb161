/*
 * Hosts a map view inside a native-backed element and keeps it in step with the native peer. The
 * constructor asks the main activity to add a map view to a container that also holds a fallback
 * message. It also stacks a transparent overlay above the container to take touches while
 * interaction is disabled. visualise pushes pin editing, the current pin and the centring mode
 * from the peer to the map, and property updaters from native code push location display, zoom and
 * pins. When address retrieval is on, location updates trigger a reverse lookup whose result goes
 * to the peer, with delayed retries on failure. dispose cancels any pending lookup and hands the
 * map view back.
 */
package com.obvavia.longrange.forms;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvavia.Application;
import com.obvavia.drawing.Size;
import com.obvavia.longrange.R;
import com.obvavia.mobile.GeoCoordinate;
import com.obvavia.mobile.GeoLocation;
import com.obvavia.mobile.GeoPlacemark;
import com.obvavia.ui.MapView;
import com.obvavia.ui.StackedViewGroup;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewHandlingTouchEvent;

import java.io.IOException;
import java.util.ArrayList;

public class LRMap extends LRElement {
	/**
	 * Named centring modes; visualise passes the peer's int from _getCenterTo straight to
	 * setCenterTo.
	 */
	public static final int CENTERTO_DEFAULT = 0;
	public static final int CENTERTO_CURRENTLOCATION = 1;
	public static final int CENTERTO_SELECTEDPIN = 2;
	public static final int CENTERTO_ALLPINS = 3;
	public static final int CENTERTO_NONE = 4;

	/**
	 * Fixed shared 100 by 100 size that calculatePreferredSize returns whatever space is
	 * available.
	 */
	private static final Size mPreferredSize = new Size(100, 100);
	/**
	 * Delay before retrying a failed address lookup, in milliseconds.
	 */
	private static final int CURRENTADDRESS_UPDATE_DELAY_MILLIS = 5000;
	private final InternalListener mInternalListener = new InternalListener();	
	private final UpdateCurrentAddressRunnable mUpdateCurrentAddressRunnable = new UpdateCurrentAddressRunnable();
	/**
	 * Holds the fallback message first and, if one was added, the map view; view() searches it for
	 * the map.
	 */
	private Container mContainer = new Container(getContext());
	private StackedViews mStackedViews;
	private View mDummyOverlayView;
	/**
	 * True while a delayed lookup is scheduled; it keeps postUpdateCurrentAddressRequest(false)
	 * from scheduling a second one and tells dispose whether to cancel.
	 */
	private boolean mUpdateAddressRequestPosted;
	/**
	 * Mirrors the peer's retrieve-current-address property; run() does nothing while it is false.
	 */
	private boolean mGetAddressOfCurrentLocation;
	/**
	 * Consecutive lookup failures since the last success or give-up; used to cap retries at five.
	 */
	private int mGetCurrentAddressFailedCount;

	public LRMap() {

		// Message shown when no map view could be added to the container.
		TextView message = new TextView(getContext());
		message.setText(R.string.main_map_error_androidsingleinstanceonly);
		message.setGravity(Gravity.CENTER);
		mContainer.addView(message, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// The returned map view gets a full-size layout, click handling, location updates routed
		// to mInternalListener, and this element as owner.
		MapView mapView = getMainActivity().addMapViewToView(mContainer);
		mapView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mapView.setClickable(true);
		mapView.setOnCurrentLocationUpdateListener(mInternalListener);
		mapView.setMinDistanceForLocationChangeNotification(10);
		mapView.setOwner(this);;
		
		mStackedViews = new StackedViews(getContext());		
		mStackedViews.setKeepAllViewsVisible(true);
		
		// Transparent overlay above the map that takes the touch events while
		// interaction is disabled.
		mDummyOverlayView = new View(getContext());
		mDummyOverlayView.setBackgroundColor(Color.TRANSPARENT);
		mDummyOverlayView.setVisibility(View.GONE);
        mDummyOverlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                ViewHandlingTouchEvent.TouchEventInfo touchEventInfo = new ViewHandlingTouchEvent.TouchEventInfo(
                        view, event);

                // The touch is marked handled only while the inner view is enabled; either way it
                // goes to handleTouchEvent, and returning true keeps it from the map beneath.
                if (getInnerView().isEnabled()) {
                    touchEventInfo.setHandled();
                }

                handleTouchEvent(touchEventInfo, true);
                return true;
            }
        });		

		mStackedViews.addView(mContainer);
		mStackedViews.addView(mDummyOverlayView);
		
        setInnerView(mStackedViews);
	}

	public void setCurrentPinIDToModel(String id) {
		// Passes 1 as the userAction argument.
		_setCurrentPinID(peer(), id, 1);
	}

	public void setPinsObjectToModel(Object[] pins) {
		_setPins(peer(), pins);
	}

	protected MapView view() {
		// Returns the first MapView child of the container, or null when none was added; several
		// callers below check for null before using it.
		MapView view = null;
		Container container = mContainer;
		
		for (int i = 0; i < container.getChildCount(); i++) {
			View curView = container.getChildAt(i);			
			
			if (curView instanceof MapView) {
				view = (MapView) container.getChildAt(i);
				break;
			}
		}
		
		return view;
	}

	@Override
	protected void visualise() {		
		// Reads the allow-modify flag, the current pin id and the centring mode from the peer,
		// then redraws with updateMap.
		view().setEnableModifyPins(_allowModifyPins(peer()));
		view().setCurrentPinId(_getCurrentPinID(peer()));
		view().setCenterTo(_getCenterTo(peer()));
		view().updateMap();
	}

	@Override
	public void setInteractionEnabled(boolean interactionEnabled) {
		super.setInteractionEnabled(interactionEnabled);
		// The overlay is shown exactly while interaction is disabled, so it catches touches before
		// they reach the map.
		mDummyOverlayView.setVisibility(interactionEnabled ? View.GONE
				: View.VISIBLE);
	}	
	
    @Override
    protected void finaliseEditing() {
        MapView view = view();
        view.finaliseEditing();
    }	

	@Override
	protected void dispose() {

		// Cancels any pending delayed lookup so it cannot run on a disposed element.
		if (mUpdateAddressRequestPosted) {
			mUpdateAddressRequestPosted = false;
			Application.cancelRunOnMainThread(mUpdateCurrentAddressRunnable);
		}
		
		if (view() != null) {
			view().reset();
		}
		
		// Hands the map view back to the main activity before the base disposal.
		getMainActivity().releaseMapView(mContainer);

		super.dispose();
	}

	private void postUpdateCurrentAddressRequest(boolean firstRequest) {
		// A first request cancels any pending delayed lookup and runs one immediately on the
		// calling thread; a retry is scheduled after 5000 ms, and only if none is already pending.
		if (firstRequest) {
			
			Application.cancelRunOnMainThread(mUpdateCurrentAddressRunnable);
			mUpdateCurrentAddressRunnable.run();
			
		} else if (!mUpdateAddressRequestPosted) {
			mUpdateAddressRequestPosted = true;
			Application.runOnMainThreadWithDelay(
					mUpdateCurrentAddressRunnable,
					CURRENTADDRESS_UPDATE_DELAY_MILLIS);
		}
	}	

	@Override
	public Size calculatePreferredSize(int maxAvailableWidth,
			int maxAvailableHeight) {
		return mPreferredSize;
	}

	// ------------------------------------------------------------------------------------
	// Native interface
	// ------------------------------------------------------------------------------------

	private native boolean _allowModifyPins(long peer);

	private native int _getCenterTo(long peer);

	private native String _getCurrentPinID(long peer);

	private native void _setCurrentPinID(long peer, String id, int userAction);

	private native void _setPins(long peer, Object[] points);
	
	private native void _updateCurrentAddress(long peer, Object[] addressValues);		
	
	/**
	 * Static native address cache: addressCacheOpen returns a handle that is passed as peer to the
	 * put, get and close calls.
	 */
	public static native long addressCacheOpen();
	
	public static native void addressCacheClose(long peer);
	
	public static native void addressCachePut(long peer, Object[] key, Object[] valueValues);
	
	public static native Object[] addressCacheGet(long peer, Object[] key);

	// ------------------------------------------------------------------------------------
	// Property updaters (called from native generated code)
	// ------------------------------------------------------------------------------------

	@SuppressWarnings("unused")
	protected void NI_updatePropertyShowMyLocation(boolean value) {

		MapView view = view();
		if (view != null) {
			view.setShowCurrentLocation(value);
		}
	}
	
    @SuppressWarnings("unused")
    protected void NI_updatePropertyRetrieveCurrentAddress(boolean value) {

        // Acts only when the value changes. Switching on with a map present starts an immediate
        // lookup; switching off leaves any pending run in place, but run() then does nothing.
        if (mGetAddressOfCurrentLocation != value) {
            mGetAddressOfCurrentLocation = value;

            if (mGetAddressOfCurrentLocation && view() != null) {
                postUpdateCurrentAddressRequest(true);
            }
        }
    }		

	@SuppressWarnings("unused")
	protected void NI_updatePropertyZoomLevel(double value) {
		
		MapView view = view();
		if (view != null) {
			view.setZoom((float) value);
		}
	}

	@SuppressWarnings("unused")
	protected void NI_updatePropertyPins(Object[] pins) {
					
		MapView view = view();
        if (view != null) {
            ArrayList<GeoLocation> convertedPins = new ArrayList<GeoLocation>();
            // Each pin must be an Object[] that GeoLocation.fromObjectArray converts; when there
            // is no map, the pins are dropped.
            for (Object pin : pins) {
                convertedPins.add(GeoLocation
                        .fromObjectArray((Object[]) pin));
            }            	             
            view.setPins(convertedPins);
        }
	}

	
	// ------------------------------------------------------------------------------------
	// Subclasses
	// ------------------------------------------------------------------------------------

	private class StackedViews extends StackedViewGroup {

		public StackedViews(Context context) {
			super(context);
		}

		@Override
		public void setEnabled(boolean value) {
			super.setEnabled(value);

			// While interaction is enabled, disabling the stack shows the overlay and enabling it
			// hides the overlay. With interaction disabled, the overlay stays visible as
			// setInteractionEnabled left it.
			if (getInteractionEnabled()) {
				mDummyOverlayView.setVisibility(value ? View.GONE
						: View.VISIBLE);
			}
		}
	}

	private class Container extends LinearLayout {

		public Container(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			Container container = mContainer;
			TextView message = null;

			// Finds the fallback message so its visibility is settled before measuring, which lets
			// a present map take the full space.
			for (int i = 0; i < container.getChildCount(); i++) {
				View curView = container.getChildAt(i);

				if (curView instanceof TextView) {
					message = (TextView) container.getChildAt(i);
				}
			}

			// Show the message only when it is the sole child.
			message.setVisibility(container.getChildCount() == 1 ? View.VISIBLE
					: View.GONE);

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

	private class InternalListener implements MapView.OnCurrentLocationUpdateListener {

		@Override
		public void onCurrentLocationUpdate(MapView mapView, GeoCoordinate geoCoordinate) {
			// Every location update runs a fresh lookup at once, replacing any pending retry.
			postUpdateCurrentAddressRequest(true);
		}
	}	

    private class UpdateCurrentAddressRunnable implements Runnable {

        @Override
        public void run() {
            if (mGetAddressOfCurrentLocation) {
                // Cleared before the lookup so that a failure below can schedule a new retry.
                mUpdateAddressRequestPosted = false;
                MapView view = view();
                
                // The lookup is skipped when the element is detached or there is no map.
                if (!isDetached() && (view != null)) {                	
  
        			try {
        				Address address = view.getAddressOfCurrentLocation();
        				// A null address counts as neither error nor success: the failure count is
        				// unchanged and no retry is scheduled.
        				if (address != null) {
        					GeoPlacemark geoPlacemark = new GeoPlacemark(address);
        					_updateCurrentAddress(peer(), geoPlacemark.toObjectArray());
        					mGetCurrentAddressFailedCount = 0;
        				}
        			} catch (IOException e) {
        				// Counts 0 to 4 each schedule one retry, so an initial failure is followed
        				// by up to five retries. The sixth failure in a row shows a message,
        				// resets the count and turns retrieval off until the property is set
        				// again.
        				if (mGetCurrentAddressFailedCount < 5) {
        					// Retry after a delay.
        					postUpdateCurrentAddressRequest(false);
        					mGetCurrentAddressFailedCount++;
        				} else {
        					// Stop trying.
        					Application.trace("LRMap Failed to get current address after multiple attempts - stop attempting.");
        					UIUtil.showMessage(
        							R.string.main_map_error_unabletogetaddress);
        					mGetCurrentAddressFailedCount = 0;
        					mGetAddressOfCurrentLocation = false;
        				}        				
        			}
                }
            }
        }
    }
	
}
