// Stand-in for Google Play services' Maps API (CameraUpdate): only the members this app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera change that GoogleMap applies: a new target, a new zoom (NaN keeps the zoom), or
 * bounds to fit with a padding in pixels.
 */
public final class CameraUpdate
{
	final LatLng mTarget;
	final float mZoom;
	final LatLngBounds mBounds;
	final int mPadding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding)
	{
		mTarget = target;
		mZoom = zoom;
		mBounds = bounds;
		mPadding = padding;
	}
}
