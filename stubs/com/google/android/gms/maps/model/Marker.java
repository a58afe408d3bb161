// Stand-in for Google Play services' Maps API (Marker): only the members this app calls.
package com.google.android.gms.maps.model;

/**
 * A marker kept by the map that added it.
 */
public final class Marker
{
	/**
	 * The map side of a marker: GoogleMap shows its info window and takes it off the map.
	 */
	public interface Owner
	{
		void showInfoWindow(Marker marker);

		void removeMarker(Marker marker);
	}

	private final Owner mOwner;
	private final LatLng mPosition;
	private String mTitle;

	public Marker(Owner owner, MarkerOptions options)
	{
		mOwner = owner;
		mPosition = options.mPosition;
		mTitle = options.mTitle;
	}

	public LatLng getPosition()
	{
		return mPosition;
	}

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void showInfoWindow()
	{
		mOwner.showInfoWindow(this);
	}

	public void remove()
	{
		mOwner.removeMarker(this);
	}
}
