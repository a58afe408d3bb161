// Stand-in for Google Play services' LocationRequest: only the members this app calls.
package com.google.android.gms.location;

import android.location.LocationManager;

/**
 * How often and how precisely FusedLocationProviderApi should report locations. High accuracy
 * listens to the GPS and network providers, any other priority to the network provider only.
 */
public final class LocationRequest
{
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	/**
	 * Starts at 0 ms here; Play services defaults to one hour.
	 */
	long mInterval;
	long mFastestInterval;
	int mPriority;

	private LocationRequest()
	{
	}

	public static LocationRequest create()
	{
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis)
	{
		mInterval = millis;
		return this;
	}

	/**
	 * Kept, but the platform providers have no fastest interval to pass it on to.
	 */
	public LocationRequest setFastestInterval(long millis)
	{
		mFastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority)
	{
		mPriority = priority;
		return this;
	}

	String[] getProviders()
	{
		if (mPriority == PRIORITY_HIGH_ACCURACY)
			return new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		return new String[] { LocationManager.NETWORK_PROVIDER };
	}
}
