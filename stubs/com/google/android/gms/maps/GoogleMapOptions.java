// Stand-in for Google Play services' Maps API (GoogleMapOptions): only the members this app calls.
package com.google.android.gms.maps;

public final class GoogleMapOptions
{
	boolean mCompassEnabled;

	public GoogleMapOptions compassEnabled(boolean enabled)
	{
		mCompassEnabled = enabled;
		return this;
	}
}
