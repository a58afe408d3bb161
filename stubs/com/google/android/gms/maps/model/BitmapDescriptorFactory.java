// Stand-in for Google Play services' Maps API (BitmapDescriptorFactory): only the members this app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Works without MapsInitializer, unlike the Maps API, where an uninitialised factory throws.
 */
public final class BitmapDescriptorFactory
{
	private BitmapDescriptorFactory()
	{
	}

	/**
	 * The pixels are copied, so the caller may recycle its bitmap afterwards.
	 */
	public static BitmapDescriptor fromBitmap(Bitmap image)
	{
		return new BitmapDescriptor(image.copy(image.getConfig(), false), 0);
	}

	public static BitmapDescriptor fromResource(int resourceId)
	{
		return new BitmapDescriptor(null, resourceId);
	}
}
