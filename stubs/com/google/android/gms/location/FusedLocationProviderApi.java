// Stand-in for Google Play services' FusedLocationProviderApi: only the members this app calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

/**
 * Hands on to the platform LocationManager of the client's context: the last location is the
 * newest last known GPS or network fix, and updates come from the providers the request names,
 * on the main looper.
 */
public final class FusedLocationProviderApi
{
	private static final String[] LAST_LOCATION_PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	// the platform listener registered for each listener of the app
	private final HashMap<LocationListener, android.location.LocationListener> mForwarders = new HashMap<LocationListener, android.location.LocationListener>();

	FusedLocationProviderApi()
	{
	}

	public Location getLastLocation(GoogleApiClient client)
	{
		LocationManager manager = getLocationManager(client);
		Location lastLocation = null;
		for (String provider : LAST_LOCATION_PROVIDERS)
		{
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime()))
				lastLocation = location;
		}
		return lastLocation;
	}

	/**
	 * Requesting again for the same listener replaces its earlier request for each named provider.
	 */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener)
	{
		android.location.LocationListener forwarder = mForwarders.get(listener);
		if (forwarder == null)
		{
			forwarder = new android.location.LocationListener()
			{
				@Override
				public void onLocationChanged(Location location)
				{
					listener.onLocationChanged(location);
				}
			};
			mForwarders.put(listener, forwarder);
		}

		// Play services needs the client connected for this call; this stub does not check.
		LocationManager manager = getLocationManager(client);
		for (String provider : request.getProviders())
		{
			manager.requestLocationUpdates(provider, request.mInterval, 0, forwarder, Looper.getMainLooper());
		}
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener)
	{
		android.location.LocationListener forwarder = mForwarders.remove(listener);
		if (forwarder != null)
			getLocationManager(client).removeUpdates(forwarder);
	}

	private static LocationManager getLocationManager(GoogleApiClient client)
	{
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
