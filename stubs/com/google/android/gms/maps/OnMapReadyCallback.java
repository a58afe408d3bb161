// Stand-in for Google Play services' Maps API (OnMapReadyCallback): only the members this app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
	void onMapReady(GoogleMap googleMap);
}
