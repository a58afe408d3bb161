// Stand-in for Google Play services' Maps API (Projection): only the members this app calls.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A plain Web Mercator projection of the camera onto the map view: at zoom z the whole world is
 * 256 * 2^z dp wide, and the camera target sits in the middle of the view.
 */
public final class Projection
{
	static final double WORLD_SIZE_DP_AT_ZOOM_0 = 256;

	private final LatLng mTarget;
	private final int mWidth;
	private final int mHeight;
	private final double mWorldSize;

	Projection(LatLng target, float zoom, int width, int height, float density)
	{
		mTarget = target;
		mWidth = width;
		mHeight = height;
		mWorldSize = WORLD_SIZE_DP_AT_ZOOM_0 * density * Math.pow(2, zoom);
	}

	/**
	 * The longitude as a fraction of the world width, 0 at -180 and 1 at 180.
	 */
	static double worldX(double longitude)
	{
		return (longitude + 180) / 360;
	}

	/**
	 * The latitude as a fraction of the world height, 0 at the top and 1 at the bottom.
	 */
	static double worldY(double latitude)
	{
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	Point toScreenLocation(LatLng location)
	{
		double x = (worldX(location.longitude) - worldX(mTarget.longitude)) * mWorldSize + mWidth / 2.0;
		double y = (worldY(location.latitude) - worldY(mTarget.latitude)) * mWorldSize + mHeight / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	LatLng fromScreenLocation(Point point)
	{
		double x = worldX(mTarget.longitude) + (point.x - mWidth / 2.0) / mWorldSize;
		double y = worldY(mTarget.latitude) + (point.y - mHeight / 2.0) / mWorldSize;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	/**
	 * The Maps API bounds the tilted, rotated view; this projection has neither, so these are the
	 * flat view's corners.
	 */
	public VisibleRegion getVisibleRegion()
	{
		LatLng southwest = fromScreenLocation(new Point(0, mHeight));
		LatLng northeast = fromScreenLocation(new Point(mWidth, 0));
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}
}
