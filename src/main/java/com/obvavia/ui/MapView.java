/*
 * A Google Maps view that shows a list of pins, follows the device position through the fused
 * location provider, and can let the user add pins by long-pressing and remove them from an
 * info-window dialog. Callers set properties such as pins, zoom, centering mode, current pin ID
 * and editing flag, then call updateMap, which gets the GoogleMap once and applies the settings in
 * setupMapObj. Placemark pins are resolved on a background thread in visualisePinsAsync, from
 * LRMap's address cache, Android's Geocoder or the Google geocoding web service, and markers are
 * added on the main thread. mPins and mMarkerLocationDict are the state these paths share, and
 * finaliseEditing writes mPins back to the owner's model.
 */
package com.obvavia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.EventInfo;
import com.obvavia.PermissionHelper;
import com.obvavia.StringUtil;
import com.obvavia.drawing.BitmapUtil;
import com.obvavia.drawing.ColorUtil;
import com.obvavia.longrange.BusyHandle;
import com.obvavia.longrange.R;
import com.obvavia.longrange.SharedUI;
import com.obvavia.longrange.forms.LRMap;
import com.obvavia.mobile.GeoCoordinate;
import com.obvavia.mobile.GeoLocation;
import com.obvavia.mobile.GeoPlacemark;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own connection callback, location listener and long-click listener, so the one
 * instance is registered with both the GoogleApiClient and the GoogleMap.
 */
public class MapView extends com.google.android.gms.maps.MapView implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnMapLongClickListener
{
	/**
	 * Passed to setMyLocationEnabled in setupMapObj, either at once or after the permission
	 * request succeeds.
	 */
	private boolean mShowCurrentLocation = true;
	/**
	 * Used both for the zoomTo animation in setupMapObj and when centering on a single location;
	 * reset puts it back to 1.
	 */
	private float mZoom = 1;
	/**
	 * Pins in display order: setPins replaces them, long-presses append to them and the remove
	 * dialog deletes from them. visualisePinsAsync copies the list before its thread iterates it.
	 */
	private final ArrayList<GeoLocation> mPins = new ArrayList<GeoLocation>();
	/**
	 * Maps each marker on the map back to its pin for the click and dialog handlers. It is
	 * concurrent so the address thread in onMapLongClick can iterate it while the main thread adds
	 * markers.
	 */
	private final Map<Marker, GeoLocation> mMarkerLocationDict = new ConcurrentHashMap<Marker, GeoLocation>();
	
	/**
	 * Last pin that centerToPinWithId moved the camera to. setupMapObj clears it so the next
	 * centering happens, and visualisePinsAsync uses it to center only once while pins are still
	 * arriving.
	 */
	private GeoLocation mCenterPin;
	
	/**
	 * Chooses the branch of the switch in setupMapObj. Any value other than 1 to 4 takes the
	 * default branch. visualisePinsAsync also checks it for 3.
	 */
	private int mCenterTo;
	/**
	 * One request shared by every start: updates every 5000 ms, accepted as often as every 16 ms,
	 * high accuracy.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create().setInterval(5000).setFastestInterval(16).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	private GoogleApiClient mGoogleAPIClient;
	/**
	 * Counts consecutive connection failures. onConnectionFailed reconnects while the incremented
	 * count is below 10, so at most nine reconnects follow the first attempt. A successful connect
	 * or reset sets it back to 0.
	 */
	private int mReconnectCount;
	
	/**
	 * Last location passed to the listener. It is the reference point for the minimum-distance
	 * filter in onLocationChanged.
	 */
	private Location mLastLocation;
	/**
	 * True after traceLocation(false). It ends the retry loop in centerCurrentLocation.
	 */
	private boolean mIsPauseTrackingMyLocation;
	
	/**
	 * Stays 0 until reset or the setter runs; at 0 any non-zero movement is reported.
	 */
	private float mMinDistanceForLocationChangeNotificationInMeters;
	private boolean mEnableModifyPins;
	/**
	 * Set by setEnableModifyPins when the value changes and cleared by setupMapObj, which then
	 * installs or removes the map's pin-editing listeners.
	 */
	private boolean mIsEnableModifyPinsChanged;
    /**
     * Set by setPins. setupMapObj clears it when it starts visualisePinsAsync, so each setPins
     * causes only one redraw.
     */
    private boolean mIsPinsChanged;
	private String mCurrentPinId;
	/**
	 * Null until the first getMapAsync callback in updateMap.
	 */
	private GoogleMap mGoogleMapObj;
	private PermissionHelper mPermissionHelper = PermissionHelper.create(PermissionHelper.PERMISSIONTYPE_LOCATION);
	private LRMap mOwner;
	/**
	 * Volatile because the pin thread reads it while reset sets it. When true, the pin thread
	 * stops after its current pin and skips the final centering and alert.
	 */
	private volatile boolean mStopAddingPins;
	
	private OnCurrentLocationUpdateListener mOnCurrentLocationUpdateListener;

	/**
	 * Starts connecting the location client, and onConnected then begins location updates. If
	 * setup throws, the view is hidden instead of failing construction.
	 */
	public MapView(Context context, GoogleMapOptions options) {
		super(context, options);
		try
        {
			// make sure the map view starts properly
        	MapsInitializer.initialize(context);
        	
        	mGoogleAPIClient = new GoogleApiClient.Builder(context)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
        	if (mGoogleAPIClient != null)
        	{
        		mGoogleAPIClient.connect();
        	}
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	setVisibility(View.INVISIBLE);
        }
	}
    
    /**
     * Returns the view to defaults so it can be reused. mCenterTo, mCurrentPinId and the owner
     * keep their values.
     */
    public void reset()
    {
    	// reset all properties
    	mMinDistanceForLocationChangeNotificationInMeters = 10;
    	mShowCurrentLocation = true;
    	mOnCurrentLocationUpdateListener = null;
    	mPins.clear();
    	mMarkerLocationDict.clear();
    	mReconnectCount = 0;
    	mIsPauseTrackingMyLocation = false;
    	mZoom = 1;
    	// Makes a running visualisePinsAsync thread stop after the pin it is working on.
    	mStopAddingPins = true;
    	// This marks a change as pending only if editing was on, so the next updateMap removes the
    	// long-click and info-window handlers.
    	setEnableModifyPins(false);
    	
    	if (mGoogleMapObj != null)
    	{
    		// The marker dictionary is already empty at this point, so no old marker can be looked
    		// up again.
    		mGoogleMapObj.clear();
    	}
    }
    
    /**
     * Passes the lifecycle call to the map and removes location updates. That also sets the pause
     * flag, which ends centerCurrentLocation retries.
     */
    public void pause()
    {
    	this.onPause();
        traceLocation(false);
    }
    
    /**
     * Passes the lifecycle call to the map and asks for location updates again. The request only
     * takes effect if the client is connected.
     */
    public void resume()
    {
    	this.onResume();
        traceLocation(true);
    }
	
	public void setOwner(LRMap owner)
	{
		this.mOwner = owner;
	}
    
    public void setOnCurrentLocationUpdateListener(OnCurrentLocationUpdateListener value)
    {
    	mOnCurrentLocationUpdateListener = value;
    }
    
    public void setMinDistanceForLocationChangeNotification(float value)
    {
    	mMinDistanceForLocationChangeNotificationInMeters = value;
    }
    
    /**
     * Applies all pending settings to the map. The first call fetches the map asynchronously and
     * caches it, so settings made before the callback runs are still applied. Later calls apply
     * them at once on the caller's thread.
     */
    public void updateMap()
    {
    	if (mGoogleMapObj == null)
    	{
    		getMapAsync(new OnMapReadyCallback()
    		{
    			@Override
    			public void onMapReady(GoogleMap googleMap) 
    			{
    				mGoogleMapObj = googleMap;
    				setupMapObj(googleMap);
    			}
    		});
    	}
    	else
    	{
    		setupMapObj(mGoogleMapObj);
    	}
    }
    
    public void setShowCurrentLocation(boolean value)
    {
    	mShowCurrentLocation = value;
    }
    
    /**
     * Replaces mPins with the given pins. A placemark pin whose non-blank placemark text equals
     * that of a current pin is swapped for the current object, which keeps any coordinate and type
     * it already has. For example, an old pin with placemark text "X" that addPin turned into a
     * COORDINATE pin is reused, so it is not geocoded again.
     */
    public void setPins(final Collection<GeoLocation> pins)
    {
    	final ArrayList<GeoLocation> allPins = new ArrayList<GeoLocation>();
    	for (GeoLocation location : pins)
    	{
    		if (location.getType() == GeoLocation.LocationType.PLACEMARK)
    		{
    			final GeoPlacemark placemark = location.getPlacemark();
    			String placemarkString = null;
    			if( placemark != null )
    				placemarkString = placemark.toString();

    			if( !StringUtil.isNullOrEmpty( placemarkString, true ) )
    			{
    				// The first old pin with the same text wins when several share it.
    				for (int i = 0; i < mPins.size(); i++)
    				{
    					GeoLocation sameLocation = mPins.get(i);
    					GeoPlacemark existingPlacemark = sameLocation.getPlacemark();
    					if (existingPlacemark != null && existingPlacemark.toString().equals(placemarkString))
    					{
    						location = sameLocation;
    						break;
    					}
    				}
    			}
    		}
    		allPins.add(location);
    	}
    	
    	// The new list is built before clearing, because the matching above reads the old
    	// contents.
    	mPins.clear();
    	mPins.addAll(allPins);
    	// The redraw happens on the next updateMap.
    	mIsPinsChanged = true;
    }
    
    public void setZoom(float zoom)
    {
    	mZoom = zoom;
    }
    
    public void setEnableModifyPins(boolean value)
    {
    	// The changed flag stays set until updateMap handles it, so setting the same value twice
    	// before updateMap keeps a pending change.
    	mIsEnableModifyPinsChanged |= mEnableModifyPins != value;
    	mEnableModifyPins = value;
    }
    
    public void setCurrentPinId(String value)
    {
    	mCurrentPinId = value;
    }
    
    public void setCenterTo(int value)
    {
    	mCenterTo = value;
    }
    
    /**
     * When editing is on, converts each pin to its object-array form under the mPins lock and
     * passes the list to the owner's model. setOwner must have been called first. When editing is
     * off it does nothing.
     */
    public void finaliseEditing()
    {
    	if (mEnableModifyPins)
		{
    		ArrayList<Object[]> pins = new ArrayList<Object[]>();
	    	synchronized (mPins) 
	    	{
				for (GeoLocation geoLocation : mPins)
				{
					pins.add(geoLocation.toObjectArray());
				}
			}
    		
	    	// save all pins to the model
	    	mOwner.setPinsObjectToModel(pins.toArray());
		}
    }
    
    /**
     * Reverse-geocodes the last fused location on the calling thread. It throws IOException both
     * when there is no location (client not connected, permission missing or no fix) and when no
     * address is found.
     */
    public Address getAddressOfCurrentLocation() throws IOException
    {
		Location location = getCurrentLocation();
		if (location == null)
			throw new IOException();
		
		Address address = getAddressFromLocation(location.getLatitude(), location.getLongitude());
		if (address == null)
			throw new IOException();
		
		return address;
    }
    
    @Override
    public void onMapLongClick(final LatLng latLng) 
    {
		GeoCoordinate coordinate = new GeoCoordinate();
		coordinate.setLatitude(latLng.latitude);
		coordinate.setLongitude(latLng.longitude);
		
		final GeoLocation newAdded = new GeoLocation(coordinate);
		// The suffix is the current time in milliseconds, so presses made in different
		// milliseconds get different IDs.
		newAdded.setID("new_added_pin" + System.currentTimeMillis());
		newAdded.setText(" ");
		
		//coordinate is set, add it to map
		addPin(mGoogleMapObj, newAdded);
		mPins.add(newAdded);
    	
    	// get address string for display
    	final BusyHandle busyHandle = SharedUI.createBusyHandle(false, BusyHandle.BusyIndicatorStyle.BusyIndicatorStyle_TOPBUBBLE, AppResourceManager.getString(R.string.main_map_text_retrieving_address));
    	new Thread(new Runnable()
    	{
			public void run() 
			{
				Address address = getAddressFromLocation(latLng.latitude, latLng.longitude);
		    	if (address != null)
		    	{
		        	final GeoPlacemark placemark = new GeoPlacemark(address);
		        	final String pinTitle = placemark.street;

		        	// set the address to pin
					for (Map.Entry<Marker, GeoLocation> entry : mMarkerLocationDict.entrySet())
					{
						final Marker markerToUpdate  = entry.getKey();
						GeoLocation geoLocation = mMarkerLocationDict.get(markerToUpdate);
						
						if (newAdded.equals(geoLocation))
						{
							// Uses the same lock as finaliseEditing, so the text and placemark are
							// set together with respect to its conversion.
							synchronized (mPins) 
								{
								newAdded.setText(pinTitle);
								newAdded.setPlacemark(placemark);
							}
	    					
							Application.runOnMainThread(new Runnable()
							{	
								@Override
								public void run()
								{
									markerToUpdate.setTitle(pinTitle);
									markerToUpdate.showInfoWindow();
								}
							}, false);
						}
					}
		    	}
		    	
		    	// The busy indicator is dismissed whether or not an address was found.
		    	Application.runOnMainThread(new Runnable()
				{	
					@Override
					public void run()
					{
						busyHandle.dismiss();
					}
				}, false);
			}
		}).start();
    }
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
        // Location updates stop whenever the view leaves the window.
        traceLocation(false);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		traceLocation(true);
		
		// make the background color of the surface views transparent
		setSurviceView(this);
	}
	
	/**
	 * Earlier traceLocation(true) calls do nothing while the client is disconnected, so updates
	 * start here once it connects.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		traceLocation(true);
		mReconnectCount = 0;
	}

	@Override
	public void onConnectionSuspended(int cause) { }

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (++mReconnectCount < 10)
		{
			mGoogleAPIClient.connect();
		}
	}
	
	/**
	 * The first fix always passes. Later fixes pass only if they are more than the threshold from
	 * the last reported fix. With 10 m, a fix 8 m away is dropped and mLastLocation stays put, so
	 * a next fix 12 m from it passes even though it is only 4 m from the dropped one.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// filter the same location
		boolean hasMovedEnough = mLastLocation == null || Math.abs(location.distanceTo(mLastLocation)) > mMinDistanceForLocationChangeNotificationInMeters;
		
		if (hasMovedEnough)
		{
			// A copy is stored, so later changes to the passed object do not move the reference
			// point.
			mLastLocation = new Location(location);
			if (mOnCurrentLocationUpdateListener != null)
			{
				GeoCoordinate coordinate = new GeoCoordinate(location);
				mOnCurrentLocationUpdateListener.onCurrentLocationUpdate(MapView.this, coordinate);
			}
		}
	}

	/**
	 * Returns null unless the client is connected and permission is granted. Otherwise it returns
	 * the provider's last fix, which can itself be null.
	 */
	private Location getCurrentLocation()
	{
		if (mGoogleAPIClient != null && mGoogleAPIClient.isConnected() && mPermissionHelper.checkPermission())
			return LocationServices.FusedLocationApi.getLastLocation(mGoogleAPIClient);
		else
			return null;
	}
	
	/**
	 * Asks for up to five addresses and prefers the first with admin area, locality and
	 * thoroughfare all set, otherwise the first one. It returns null when the lookup throws or
	 * finds nothing. It uses the application context and runs on the caller's thread.
	 */
	private static Address getAddressFromLocation(double latitude, double longitude)
	{
		Geocoder geocoder = new Geocoder(Application.getAppContext());
		List<Address> addresses = null;
		try 
		{
			addresses = geocoder.getFromLocation(latitude, longitude, 5);
		} catch (Exception e) 
		{	
			addresses = null;
			Application.trace("getAddressFromLocation(), geocoder.getFromLocation failed, lat and longi is:" + latitude + "," + longitude);
		}
		
		if (addresses == null || addresses.size() <= 0)
			return null;
		
		Address retAddress = null;
		for (int i = 0; i < addresses.size(); i++)
		{
			Address tmpAddress = addresses.get(i);
			if (tmpAddress.getAdminArea()  != null && tmpAddress.getLocality() != null 
					&& tmpAddress.getThoroughfare() != null)
			{
	            retAddress = tmpAddress;
	            break;
			}
		}
		if (retAddress == null)
			retAddress = addresses.get(0);
		
		return retAddress;
	}
	
	/**
	 * The pause flag is set even when the client is disconnected, so pausing still ends centering
	 * retries. Starting needs location permission; stopping does not.
	 */
	private void traceLocation(boolean isStart)
    {
		if (mGoogleAPIClient != null && mGoogleAPIClient.isConnected())
		{
			if (isStart)
			{
				if (mPermissionHelper.checkPermission())
					LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleAPIClient, REQUEST, this);
			}
			else
			{
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleAPIClient, this);
			}
		}
		
		mIsPauseTrackingMyLocation = !isStart;
    }
	
	/**
	 * If there is no fix yet, it re-posts itself on the main thread with runOnMainThreadWithDelay
	 * and a delay of 1. The retries go on until a fix arrives or tracking is paused.
	 */
	private void centerCurrentLocation()
	{
		Location location = getCurrentLocation();
		if (location != null)
		{
			centerToLocation(location);
		}
		else if (!mIsPauseTrackingMyLocation)
		{
			Application.runOnMainThreadWithDelay(new Runnable() 
			{
				@Override
				public void run() 
				{
	    			centerCurrentLocation();
				}
			}, 1);
		}
	}
	
	/**
	 * The camera move is always posted to the main thread, so the pin thread can call this method.
	 * mZoom is read when the move runs. Before the map exists it does nothing.
	 */
	private void centerToLocation(Location location)
    {
		if (location == null || mGoogleMapObj == null)
			return;
		
		final Location locationc = location;
    	Application.runOnMainThread(new Runnable()
		{	
			@Override
			public void run()
			{
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(locationc.getLatitude(), locationc.getLongitude()), mZoom);
		    	mGoogleMapObj.moveCamera(cameraUpdate);
			}
		}, false);	
    }
	
	private void setupMapObj(final GoogleMap map)
	{	
		if (map == null)
			return;

		// enable current location region.
		if (mPermissionHelper.checkPermission())
		{
			map.setMyLocationEnabled(mShowCurrentLocation);
		}
		else
		{
			// Without permission, my-location display and tracking start only in the callback
			// after the request. The callback reads mShowCurrentLocation at that time.
			mPermissionHelper.requestPermission(new Runnable()
			{
				@Override
				public void run() 
				{
					map.setMyLocationEnabled(mShowCurrentLocation);
					traceLocation(true);
				}
			}, null);
		}
		
		map.animateCamera(CameraUpdateFactory.zoomTo(mZoom));
		
		// disable the indoor map
		map.setIndoorEnabled(false);
		
		// Listeners are reinstalled only when the editing flag changed since the last setup.
		if (mIsEnableModifyPinsChanged)
		{
			mIsEnableModifyPinsChanged = false;
			setMapLongClick(map);
		}
		
		// Clearing this makes the next centerToPinWithId move the camera even to the same pin.
		mCenterPin = null;
		// Case 1 centers on the device and redraws changed pins without centering on them. Case 2
		// redraws and centers on the current pin. Case 3 redraws and then frames all pins. Case 4
		// only redraws. Any other value acts like 2 but falls back to the device location when
		// there are no pins.
		switch (mCenterTo)
		{
			case 1:
			{
				centerCurrentLocation();
				if (mIsPinsChanged)
				{
					mIsPinsChanged = false;
					visualisePinsAsync(map, false);
				}
				break;
			}
			case 3:
			{
				if (mPins != null && mPins.size() > 0)
				{
					if (mIsPinsChanged)
					{
						mIsPinsChanged = false;
						visualisePinsAsync(map, true);
					}
					else
					{
						centerToAllPins();
					}
				}
				else
				{
					centerCurrentLocation();
				}
				break;
			}
			default:
			{
				if (mPins != null && mPins.size() > 0)
				{
					if (mIsPinsChanged)
					{
						mIsPinsChanged = false;
						visualisePinsAsync(map, true);
					}
					else
					{
						centerToPinWithId(mCurrentPinId);
					}
				}
				else
				{
					centerCurrentLocation();
				}
				break;
			}
			case 4:
			{
				if (mIsPinsChanged)
				{
					mIsPinsChanged = false;
					visualisePinsAsync(map, false);
				}
				break;
			}
			case 2:
			{
				if (mIsPinsChanged)
				{
					mIsPinsChanged = false;
					visualisePinsAsync(map, true);
				}
				else
				{
					centerToPinWithId(mCurrentPinId);
				}
				break;
			}
		}
	}
	
	/**
	 * Picks the coordinate pin whose ID matches case-insensitively, for example "a1" matches "A1",
	 * but only when an owner is set. Otherwise it picks the first coordinate pin. Placemark pins
	 * that are not yet geocoded are skipped. The camera moves only if the chosen pin differs from
	 * mCenterPin.
	 */
	public void centerToPinWithId(String assetID)
	{
		GeoLocation pin = null;
		// get the pin
		if (!StringUtil.isNullOrEmpty(assetID, true))
		{
			for (GeoLocation location : mPins)
			{
				if (mOwner != null && location.getType() == GeoLocation.LocationType.COORDINATE && assetID.equalsIgnoreCase(location.getID()))
				{
					pin = location;
					break;
				}
			}
		}
		
		if (pin == null && mPins.size() > 0)
		{
			for (GeoLocation location : mPins)
			{
				if (location.getType() == GeoLocation.LocationType.COORDINATE)
				{
					pin = location;
					break;
				}
			}
		}
		
		if (pin != null && pin != mCenterPin)
		{
			// A Location with an empty provider, used only to carry the pin's coordinates to
			// centerToLocation.
			Location location = new Location("");
			location.setLatitude(pin.getCoordinate().getLatitude());
			location.setLongitude(pin.getCoordinate().getLongitude());
			location.setAltitude(pin.getCoordinate().getAltitude());
			centerToLocation(location);
			mCenterPin = pin;
		}
	}
	
	/**
	 * If the coordinate pins span more latitude or longitude than the visible region, the camera
	 * fits them with 60 px padding. Otherwise it only pans to their center and keeps the zoom. For
	 * example, pins spanning 0.5° of latitude in a view showing 2° cause a pan. The map must
	 * already exist.
	 */
	public void centerToAllPins()
    {
		// Read before any move, so the comparison uses the current view.
		LatLngBounds visibleRegion = mGoogleMapObj.getProjection().getVisibleRegion().latLngBounds;
		
		LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
		int i =0;
		for (GeoLocation location : mPins)
		{
			if (location.getType() == GeoLocation.LocationType.COORDINATE)
			{
				GeoCoordinate coordinate = location.getCoordinate();
				if (coordinate != null && coordinate != null)
				{
					LatLng latlon = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
					boundsBuilder.include(latlon);
					i++;
				}
			}
		}
		
		// The count guards build(), which throws when no point was included, so with no coordinate
		// pins the camera stays put.
		if (i != 0)
		{
			LatLngBounds tmpBounds = boundsBuilder.build();
			double latDelta = tmpBounds.northeast.latitude - tmpBounds.southwest.latitude;
			double lonDelta = tmpBounds.northeast.longitude - tmpBounds.southwest.longitude;
			
			double latVisibleDelta = visibleRegion.northeast.latitude - visibleRegion.southwest.latitude;
	    	double lonVisibleDelta = visibleRegion.northeast.longitude - visibleRegion.southwest.longitude;

	    	if (latDelta > latVisibleDelta || lonDelta > lonVisibleDelta)
	    	{
	    		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(tmpBounds, 60);
	    		mGoogleMapObj.moveCamera(cameraUpdate);
	    	}
	    	else
	    	{
	    		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(tmpBounds.getCenter());
	    		mGoogleMapObj.moveCamera(cameraUpdate);
	    	}
		}
    }
	
	/**
	 * With editing on, a long-press adds a pin, tapping an info window offers to remove that pin,
	 * and the info body shows the title beside an arrow image. With editing off, all three
	 * handlers are cleared and default behaviour returns.
	 */
	private void setMapLongClick(final GoogleMap map)
	{
		if (mEnableModifyPins)
		{
			map.setOnMapLongClickListener(this);
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
			{	
				@Override
				public void onInfoWindowClick(final Marker pinMarker)
				{
		              CommonDialog dialog = new CommonDialog();
		              
		              dialog.setDialogStyle(CommonDialog.DialogStyle.DIALOG);
		              dialog.setButtonsOrientation(CommonDialog.ButtonsOrientation.VERTICAL);
		              dialog.setOnDismissListener(new CommonDialog.OnDismissListener()
		              {
		            	  @Override
		            	  public void onDismiss(CommonDialog dialog,
		            			  EventInfo eventInfo, CommonDialog.ButtonItem whichButton)
		            	  {
		            		  // Only button 100, the remove button set below, deletes the pin.
		            		  // Cancel, or closing without a button, keeps it.
		            		  if (whichButton == null || whichButton.getID() != 100)
		            			  return;
		                     
		            		  // delete the pin marker from the map
		            		  GeoLocation pin = mMarkerLocationDict.get(pinMarker);
		            		  mPins.remove(pin);
		            		  mMarkerLocationDict.remove(pinMarker);
		                      pinMarker.remove();
		            	  }
		              });
		             
		              dialog.setButtons(new CommonDialog.ButtonItem(100, R.string.main_map_text_removethispin),
		            		  CommonDialog.BUTTON_CANCEL);
		              dialog.show(MapView.this.getContext());
				}
			});
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
            {
                @Override
                public View getInfoWindow(Marker marker)
                {
                    // Returning null keeps the default window frame and uses getInfoContents for
                    // the body.
                    return null;
                }

                @Override
                public View getInfoContents(Marker m)
                {
                    LinearLayout info = new LinearLayout(MapView.this.getContext());
                    TextView title = new TextView(MapView.this.getContext());
                    ImageView image = new ImageView(MapView.this.getContext());

                    title.setText("   " + m.getTitle());
                    title.setTypeface(null, Typeface.BOLD);
                    image.setImageResource(R.drawable.navigation_next);
                    info.setVerticalGravity(Gravity.CENTER);
                    info.setOrientation(LinearLayout.HORIZONTAL);
                    info.addView(title);
                    info.addView(image);

                    return info;
                }
            });
		}
		else
		{
			map.setOnMapLongClickListener(null);
			map.setOnInfoWindowClickListener(null);
			map.setInfoWindowAdapter(null);
		}
	}
	
	/**
	 * All work is posted to the main thread, because the pin thread calls this method. Only
	 * coordinate pins become markers. An empty text falls back to the placemark's street.
	 */
	private void addCoordinatePinToMap(final GoogleMap map, final GeoLocation mapLocation)
	{	
		Application.runOnMainThread(new Runnable()
		{
			@Override
			public void run() 
			{
				if (mapLocation.getType() != GeoLocation.LocationType.COORDINATE)
					return;
					
				if (map != null)
		        {
					GeoCoordinate coordinate = mapLocation.getCoordinate();
					String text = mapLocation.getText();
					// fall back to the street of the placemark when there is no text
					if (text == null || text.length() == 0)
					{
						GeoPlacemark placemark = mapLocation.getPlacemark();
						if (placemark != null)
						{
							text = placemark.street;
						}
					}
					int color = mapLocation.getColor();

					BitmapDescriptor markerIcon;
					// A pin with a defined color gets a copy of the icon tinted in that color;
					// otherwise the icon is used unchanged.
					if (!ColorUtil.isUndefined(color))
					{
						// tint the 'asterisk' icon with the color of the pin
						Bitmap baseflagBitmap = BitmapFactory.decodeResource(MapView.this.getContext().getResources(), R.drawable.asterisk);
						Bitmap flagBitmap = BitmapUtil.monochrome(baseflagBitmap, color);
						markerIcon = BitmapDescriptorFactory.fromBitmap(flagBitmap);
						
						baseflagBitmap.recycle();
						flagBitmap.recycle();
						baseflagBitmap = null;
						flagBitmap = null;
					}
					else
					{
						markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.asterisk);
					}
					
		        	// add the coordinate as marker to google map
					if (markerIcon != null && coordinate != null)
					{
						MarkerOptions markerOptions = new MarkerOptions()
						.icon(markerIcon)
						.anchor(0.5f, 0.5f)
						.position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()))
						.title(text);
						
						Marker marker = map.addMarker(markerOptions);
						// Recorded so the click, dialog and address handlers can map the marker
						// back to its pin.
						mMarkerLocationDict.put(marker, mapLocation);
						// Reinstalled for every marker added. It stores the tapped pin's ID in the
						// owner's model and shows its info window. Returning true stops the map's
						// default tap handling.
						map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
						{	
							@Override
							public boolean onMarkerClick(final Marker pinMarker)
							{
								if (mOwner != null)
								{
									GeoLocation currentPin = mMarkerLocationDict.get(pinMarker);
									mOwner.setCurrentPinIDToModel(currentPin.getID());
								}
								pinMarker.showInfoWindow();
								return true;	
							}
						});
					}
		        }
			}
		}, false);
	}
	
	/**
	 * Makes a blocking HTTP request to the Google geocoding web service and reads the whole body.
	 * It requires status "ok" (any case) and takes the first result's geometry.location. Any
	 * exception, including missing JSON keys, is logged and gives null.
	 */
	private GeoCoordinate forwardGeocodingWithGoogleApi(String address)
	{
		GeoCoordinate result =null;
	    HttpURLConnection urlConnection= null;
	    try 
	    {
	    	URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?address="
	                + URLEncoder.encode(address, "UTF-8") + "&key=YOUR_API_KEY");
	    	
	    	Application.trace("forwardGeocodingWithGoogleApi, address:" + address);
	        urlConnection = (HttpURLConnection)url.openConnection();
	        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	        String line = null;
	        StringBuilder sb = new StringBuilder();
	        
	        while ((line = br.readLine()) != null) 
	        {
	           sb.append(line);
	           sb.append("\n");
	        }
	
	        br.close();
	        
	        JSONObject json = new JSONObject(sb.toString());
	        
	        String status = json.getString("status");
	        if (status == null || !status.equalsIgnoreCase("ok"))
	        	return null;
	        
	        // get result coordinate
	        JSONArray jarray = json.getJSONArray("results");
	        if (jarray == null || jarray.length() <= 0)
	        	return null;
	        
	        JSONObject jsonresults = jarray.getJSONObject(0);
	        JSONObject geometry = jsonresults.getJSONObject("geometry");
	        if (geometry == null)
	        	return null;
	        
	        JSONObject mylocation = geometry.getJSONObject("location");
	        if (mylocation ==null)
	        	return null; 
	        
	        double longitude = mylocation.getDouble("lng");
	        double latitude = mylocation.getDouble("lat");
	        
	        result = new GeoCoordinate(latitude, longitude);
	    }
	    catch (Exception e)
	    {
		    Application.trace(e.getMessage());
        } 
	    finally 
	    {
	        // Runs on every path, including the early returns above.
	        if (urlConnection != null)
	            urlConnection.disconnect();
	     }
	     
	     return result;
	}
	
	// If failed to resolve address, return false
	private boolean addPin(GoogleMap map, GeoLocation mapLocation)
	{
		// A placemark pin is marked UNSPECIFIED first, so if every lookup fails it stays
		// unresolved and later calls return false without geocoding again. On success it becomes a
		// COORDINATE pin in place.
		boolean success = false;
		try
		{
			if (mapLocation.getType() == GeoLocation.LocationType.PLACEMARK)
			{
				Geocoder geocoder = new Geocoder(getContext());
			
				mapLocation.setType(GeoLocation.LocationType.UNSPECIFIED);
				
				GeoPlacemark placemark = mapLocation.getPlacemark();
				if (placemark == null)
					return success;
				
				String address = placemark.toString();
				
				// The loop body runs with count at 2 and then 1, so two Geocoder attempts are
				// made, logged as 1 and 0 remaining.
				int count = 2; // try twice
				while (count --> 0)
				{	
					try 
			    	{
						List<Address> addresses = geocoder.getFromLocationName(address, 1);
			    		if (addresses.size() > 0)
			    		{
							GeoCoordinate coordinate = GeoCoordinate.fromAddress(addresses.get(0));
			    			mapLocation.setCoordinate(coordinate);
			    			mapLocation.setType(GeoLocation.LocationType.COORDINATE);
			
			    			addCoordinatePinToMap(map, mapLocation);
			    			success = true;
			    			break;
			    		}
			    		else
			    		{
			    			Application.trace("geocoder.getFromLocationName return 0 address");
			    		}
			    	}
			    	catch (Exception e)
			    	{
			    		// note: getFromLocationName throws IOException
			    		Application.trace("geocoder.getFromLocationName meets an exception, " + e.getLocalizedMessage());
			    	}
					
					Application.trace("geocoder.getFromLocationName try again, tryCount is:" + count);
				}
				
				if (success)
					return success;
				
				Application.trace("addPin, failed to resolve address: " + address + " use google api");
				// Reached only after both Geocoder attempts failed.
				GeoCoordinate coordinate = forwardGeocodingWithGoogleApi(address);
				if (coordinate == null)
					return success;
				
				mapLocation.setCoordinate(coordinate);
				mapLocation.setType(GeoLocation.LocationType.COORDINATE);
				addCoordinatePinToMap(map, mapLocation);
			}
			else if (mapLocation.getType() == GeoLocation.LocationType.COORDINATE)
	    	{
				// Coordinate pins go straight to the map with no geocoding.
				addCoordinatePinToMap(map, mapLocation);
	    	}
			else
			{
				return success;
			}
			
			success = true;
		}
		catch (Exception e)
		{
			Application.trace("add map pin failed, " + e.getMessage());
		}
		
		return success;
	}
	
	/**
	 * Clears the map and re-adds every pin on a background thread, using LRMap's address cache to
	 * skip geocoding and filling it with new results. When centerToPin is set, the camera goes to
	 * the current pin as soon as the first pin is added. A final main-thread step centers again
	 * and shows an alert if no pin could be mapped.
	 */
	private void visualisePinsAsync(final GoogleMap map, final boolean centerToPin)
	{	
		if (mPins.size() <= 0)
			return;
		
		map.clear();
		// Cleared here so that a reset during an earlier run does not stop this one.
		mStopAddingPins = false;
		// The thread works on a snapshot, so later changes to mPins do not disturb its loop.
		final ArrayList<GeoLocation> pins = new ArrayList<GeoLocation>(mPins);
		new Thread(new Runnable()
    	{
			@Override
    		public void run()
    		{
				boolean isAnyPinVisualised = false;
				GeoPlacemark placemark;
				long addressCacheHandler;
				
	    		addressCacheHandler = LRMap.addressCacheOpen();
				
				for (final GeoLocation location : pins)
				{
					placemark = null;
					if (location.getType() == GeoLocation.LocationType.PLACEMARK && location.getPlacemark() != null)
					{
						Object[] addressArray = LRMap.addressCacheGet(addressCacheHandler, location.getPlacemark().toObjectArray());
						// A cache entry is used only when it has exactly three elements. Otherwise
						// the placemark is kept so the result can be cached after addPin.
						if (addressArray == null || addressArray.length != 3)
							placemark = location.getPlacemark();
						else
						{
							// get coordinate from cache first to avoid geocoding the address again
							location.setType(GeoLocation.LocationType.COORDINATE);
						    location.setCoordinate(GeoCoordinate.fromObjectArray(addressArray));
						}
					}
					
					if (addPin(map, location))
					{
						isAnyPinVisualised = true;
						// mCenterPin stays null until the first successful centering, so this runs
						// at most once per pass once a coordinate pin exists.
						if (centerToPin && mCenterPin == null)
						{
							centerToPinWithId(mCurrentPinId);
						}
						
						// put the processed address to cache
						if (placemark != null && location.getCoordinate() != null)
						{
							LRMap.addressCachePut(addressCacheHandler, placemark.toObjectArray(), location.getCoordinate().toObjectArray());
						}
					}
					
					if (mStopAddingPins)
					{
						// stop if this view is recycled
						return;
					}
				}
				
				LRMap.addressCacheClose(addressCacheHandler);
					
				// The alert is shown only when not a single pin was added.
				final boolean shouldShowAlert = !isAnyPinVisualised;
				
				Application.runOnMainThread(new Runnable() {
					
					@Override
					public void run() {

			    		// A reset after the loop finished still suppresses the centering and the
			    		// alert.
			    		if (!mStopAddingPins)
			    		{
				    		if (centerToPin)
				    		{
				    			if (mCenterTo == 3)
				    				centerToAllPins();
				    			else
				    				centerToPinWithId(mCurrentPinId);
				    		}
				    		
				    		if (shouldShowAlert)
				    		{
				    			UIUtil.showMessage(R.string.main_map_error_unabletomapaddress);
				    		}
			    		}
					}
				}, false);
    		};
		}).start();
	}
	
	/**
	 * Walks the view tree depth first and gives every SurfaceView a transparent background.
	 */
	private void setSurviceView(View v)
	{
		if (v instanceof ViewGroup)
		{
		    ViewGroup vg = (ViewGroup) v;
		    for (int i = 0; i < vg.getChildCount(); i++)
		    {
		        View child = vg.getChildAt(i);
		        setSurviceView(child);
		    }
		} 
		else if (v instanceof SurfaceView)
		{
			((SurfaceView)v).setBackgroundColor(android.graphics.Color.TRANSPARENT);
		}
	}
	
	/**
	 * Called from onLocationChanged with this view and the new position, only when the device has
	 * moved past the distance threshold.
	 */
	public interface OnCurrentLocationUpdateListener
	{
		public void onCurrentLocationUpdate(MapView mapView, GeoCoordinate location);
	}
}
