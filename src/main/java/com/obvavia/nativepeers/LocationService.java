/*
 * Bridges a native location object to the app's location service. The NI_ setters forward
 * configuration, and each location update is passed to native code through _updateLocation. The
 * listener is registered once in the constructor, and the service is disposed when this peer is
 * finalized.
 */
package com.obvavia.nativepeers;

import com.obvavia.NativePeer;

public class LocationService extends NativePeer {
	public LocationService() {
		mLocationService.setOnLocationUpdateListener(mInternalOnLocationUpdateListener);
	}
	
	@Override
	protected void finalize() {
		mLocationService.dispose();
	}
	
	/* location service peer protocol */
	protected final void NI_setAccuracy(float accuracy) {
		mLocationService.setAccuracy(accuracy);
	}
	
	protected final void NI_setUpdateFrequency(int frequency) {
		// The native frequency code is converted to the service's enum before it is applied.
		mLocationService.setUpdateFrequency(mapToUpdateFrequency(frequency));
	}
	
	protected final void NI_setMaxAcceptableCoordinateAge(long maximumCoordinateAge) {
		mLocationService.setMaxAcceptableLocationAge(maximumCoordinateAge);
	}
	
	protected final void NI_setTimeout(long timeout) {
		mLocationService.setTimeout(timeout);
	}
	
	protected static boolean NI_hasGPSDevice() {
		return com.obvavia.mobile.LocationService.hasGPSDevice();
	}
	
	private static com.obvavia.mobile.LocationService.UpdateFrequency mapToUpdateFrequency(int frequency) {
		// Codes 0 to 4 map to DISABLED, LOW, DEFAULT, HIGH and MAXIMUM; any other value, for
		// example 7 or -1, keeps the DISABLED default.
		com.obvavia.mobile.LocationService.UpdateFrequency mappedFrequency = com.obvavia.mobile.LocationService.UpdateFrequency.DISABLED;
		switch (frequency) {
			case 0: mappedFrequency = com.obvavia.mobile.LocationService.UpdateFrequency.DISABLED; break;
			case 1: mappedFrequency = com.obvavia.mobile.LocationService.UpdateFrequency.LOW; break;
			case 2: mappedFrequency = com.obvavia.mobile.LocationService.UpdateFrequency.DEFAULT; break;
			case 3: mappedFrequency = com.obvavia.mobile.LocationService.UpdateFrequency.HIGH; break;
			case 4: mappedFrequency = com.obvavia.mobile.LocationService.UpdateFrequency.MAXIMUM; break;
		}
		
		return mappedFrequency;
	}
	
	private class InternalOnLocationUpdateListener implements com.obvavia.mobile.LocationService.OnLocationUpdateListener {
		/**
		 * A timed-out update is reported with success false, but its coordinates and age are still
		 * forwarded.
		 */
		public void onLocationUpdate(com.obvavia.mobile.LocationService sender, boolean hasTimedOut, com.obvavia.mobile.LocationService.GeoLocation location) {
			// Location is dereferenced even when the update timed out, so the service must always
			// supply a non-null location.
			_updateLocation(peer(), !hasTimedOut, location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAgeInMilliseconds());
		}
	}
	
	private native void _updateLocation(long peer, boolean success, double latitude, double longitude, double altitude, long ageInMilliseconds);
	
	/**
	 * Field initializers run before the constructor body, so the service exists when the listener
	 * is attached.
	 */
	private final com.obvavia.mobile.LocationService mLocationService = new com.obvavia.mobile.LocationService();
	private final InternalOnLocationUpdateListener mInternalOnLocationUpdateListener = new InternalOnLocationUpdateListener();
}
