// Stand-in for Google Play services' Maps API (BitmapDescriptor): only the members this app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image: either an own copy of a bitmap or a drawable resource id.
 */
public final class BitmapDescriptor
{
	final Bitmap mBitmap;
	final int mResourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId)
	{
		mBitmap = bitmap;
		mResourceId = resourceId;
	}
}
