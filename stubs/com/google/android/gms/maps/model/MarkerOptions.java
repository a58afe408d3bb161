// Stand-in for Google Play services' Maps API (MarkerOptions): only the members this app calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	BitmapDescriptor mIcon;
	float mAnchorU = 0.5f;
	float mAnchorV = 1f;
	LatLng mPosition;
	String mTitle;

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		mIcon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v)
	{
		mAnchorU = u;
		mAnchorV = v;
		return this;
	}

	public MarkerOptions position(LatLng position)
	{
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title)
	{
		mTitle = title;
		return this;
	}
}
