// Stand-in for Google Play services' Maps API (MapView): only the members this app calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

/**
 * A view holding one GoogleMap. It draws no tiles; a tap and a long press are passed to the map,
 * which hands them on to its marker and long click listeners.
 */
public class MapView extends FrameLayout
{
	private static final String KEY_CAMERA = "com.google.android.gms.maps.MapView.camera";

	private final GoogleMapOptions mOptions;
	private final GoogleMap mMap;
	private final GestureDetector mGestureDetector;

	public MapView(Context context, GoogleMapOptions options)
	{
		super(context);
		// No tiles are drawn: a plain colour shows where the map is.
		setBackgroundColor(0xFFD8E6D0);
		// Play services draws a compass when this option is on; this stub never reads it.
		mOptions = options;
		mMap = new GoogleMap(this);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				mMap.onTap(e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				mMap.onLongPress(e.getX(), e.getY());
			}
		});
	}

	/**
	 * Restores the camera kept by onSaveInstanceState, if the bundle has one.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CAMERA))
		{
			double[] camera = savedInstanceState.getDoubleArray(KEY_CAMERA);
			mMap.setCamera(new LatLng(camera[0], camera[1]), (float) camera[2]);
		}
	}

	/**
	 * Nothing runs in the background in the stand-in, so there is nothing to start.
	 */
	public void onResume()
	{
	}

	/**
	 * Nothing runs in the background in the stand-in, so there is nothing to stop.
	 */
	public void onPause()
	{
	}

	public void onDestroy()
	{
		mMap.clear();
	}

	public void onSaveInstanceState(Bundle outState)
	{
		outState.putDoubleArray(KEY_CAMERA, new double[] { mMap.mTarget.latitude, mMap.mTarget.longitude, mMap.mZoom });
	}

	/**
	 * The map is handed to the callback later on the main thread, never during this call.
	 */
	public void getMapAsync(final OnMapReadyCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onMapReady(mMap);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		mGestureDetector.onTouchEvent(event);
		return true;
	}
}
