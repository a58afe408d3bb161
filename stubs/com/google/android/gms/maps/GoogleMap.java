// Stand-in for Google Play services' Maps API (GoogleMap): only the members this app calls.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * The map of one MapView: it keeps the camera (target and zoom) and the markers, and shows one
 * info window at a time as a child view of the MapView. Camera changes apply at once, without
 * animation.
 */
public final class GoogleMap
{
	static final float MIN_ZOOM = 0;
	static final float MAX_ZOOM = 21;
	// how far from a marker's position a tap still hits it
	private static final float MARKER_TOUCH_RADIUS_DP = 24;

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLongClickListener
	{
		void onMapLongClick(LatLng point);
	}

	public interface OnInfoWindowClickListener
	{
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter
	{
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapView mView;
	LatLng mTarget = new LatLng(0, 0);
	float mZoom = MIN_ZOOM;
	final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	boolean mMyLocationEnabled;
	boolean mIndoorEnabled = true;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnMapLongClickListener mOnMapLongClickListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private InfoWindowAdapter mInfoWindowAdapter;
	private View mInfoWindowView;
	Marker mInfoWindowMarker;

	private final Marker.Owner mMarkerOwner = new Marker.Owner()
	{
		@Override
		public void showInfoWindow(Marker marker)
		{
			GoogleMap.this.showInfoWindow(marker);
		}

		@Override
		public void removeMarker(Marker marker)
		{
			if (marker == mInfoWindowMarker)
				hideInfoWindow();
			mMarkers.remove(marker);
		}
	};

	GoogleMap(MapView view)
	{
		mView = view;
	}

	public void clear()
	{
		hideInfoWindow();
		mMarkers.clear();
	}

	public void setMyLocationEnabled(boolean enabled)
	{
		// Play services throws a SecurityException without a location permission; here the flag is
		// only stored.
		mMyLocationEnabled = enabled;
	}

	public void setIndoorEnabled(boolean enabled)
	{
		mIndoorEnabled = enabled;
	}

	public void moveCamera(CameraUpdate update)
	{
		if (update.mBounds != null)
		{
			fitBounds(update.mBounds, update.mPadding);
		}
		else
		{
			setCamera(update.mTarget != null ? update.mTarget : mTarget, Float.isNaN(update.mZoom) ? mZoom : update.mZoom);
		}
	}

	/**
	 * The stand-in does not animate: the camera is at its end position on return.
	 */
	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(mMarkerOwner, options);
		mMarkers.add(marker);
		return marker;
	}

	public Projection getProjection()
	{
		return new Projection(mTarget, mZoom, mView.getWidth(), mView.getHeight(), density());
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		mOnMarkerClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener)
	{
		mOnMapLongClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
	{
		mOnInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter)
	{
		mInfoWindowAdapter = adapter;
	}

	void setCamera(LatLng target, float zoom)
	{
		mTarget = target;
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	/**
	 * Centers on the bounds and takes the largest zoom at which they fit into the view less the
	 * padding on each side. While the view has no room (not laid out yet), the zoom is kept.
	 */
	private void fitBounds(LatLngBounds bounds, int padding)
	{
		float zoom = mZoom;
		int width = mView.getWidth() - 2 * padding;
		int height = mView.getHeight() - 2 * padding;
		// Play services throws an IllegalStateException when the map has no size yet; this stub
		// keeps the zoom instead.
		if (width > 0 && height > 0)
		{
			double spanX = Projection.worldX(bounds.northeast.longitude) - Projection.worldX(bounds.southwest.longitude);
			double spanY = Projection.worldY(bounds.southwest.latitude) - Projection.worldY(bounds.northeast.latitude);
			// world size in pixels at which the bounds just fit; infinite for a single point
			double worldSize = Math.min(width / spanX, height / spanY);
			zoom = (float) (Math.log(worldSize / (Projection.WORLD_SIZE_DP_AT_ZOOM_0 * density())) / Math.log(2));
		}
		setCamera(bounds.getCenter(), zoom);
	}

	private float density()
	{
		return mView.getResources().getDisplayMetrics().density;
	}

	/**
	 * A tap on a marker goes to the marker click listener; unless that consumes it, the marker's
	 * info window is shown. A tap elsewhere closes the info window.
	 */
	void onTap(float x, float y)
	{
		Marker marker = findMarkerAt(x, y);
		if (marker == null)
		{
			hideInfoWindow();
		}
		else if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker))
		{
			// Play services also centers the camera on the marker; this stub does not move it.
			showInfoWindow(marker);
		}
	}

	void onLongPress(float x, float y)
	{
		if (mOnMapLongClickListener != null)
			mOnMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
	}

	/**
	 * The topmost (last added) marker within the touch radius of the point, or null.
	 */
	private Marker findMarkerAt(float x, float y)
	{
		Projection projection = getProjection();
		float radius = MARKER_TOUCH_RADIUS_DP * density();
		for (int i = mMarkers.size() - 1; i >= 0; i--)
		{
			Marker marker = mMarkers.get(i);
			Point point = projection.toScreenLocation(marker.getPosition());
			if (Math.hypot(point.x - x, point.y - y) <= radius)
				return marker;
		}
		return null;
	}

	/**
	 * The view comes from the adapter (getInfoWindow, else getInfoContents), else it is a text
	 * view with the title. It is shown at the top of the map view; a click on it goes to the
	 * info window click listener.
	 */
	private void showInfoWindow(final Marker marker)
	{
		hideInfoWindow();
		View view = null;
		if (mInfoWindowAdapter != null)
		{
			view = mInfoWindowAdapter.getInfoWindow(marker);
			if (view == null)
				view = mInfoWindowAdapter.getInfoContents(marker);
		}
		if (view == null)
		{
			TextView title = new TextView(mView.getContext());
			title.setText(marker.getTitle());
			view = title;
		}
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mOnInfoWindowClickListener != null)
					mOnInfoWindowClickListener.onInfoWindowClick(marker);
			}
		});
		mView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		mInfoWindowView = view;
		mInfoWindowMarker = marker;
	}

	private void hideInfoWindow()
	{
		if (mInfoWindowView != null)
			mView.removeView(mInfoWindowView);
		mInfoWindowView = null;
		mInfoWindowMarker = null;
	}
}
