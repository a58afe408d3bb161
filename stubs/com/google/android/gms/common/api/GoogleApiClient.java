// Stand-in for Google Play services' GoogleApiClient: only the members this app calls.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

/**
 * A client whose services (see LocationServices) work on the platform directly, so connecting
 * always succeeds: connect() marks the client connected and calls onConnected on the main looper.
 */
public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context mContext;
	/**
	 * Kept but never read; the listed APIs do not affect connecting.
	 */
	private final ArrayList<Api> mApis = new ArrayList<Api>();
	private final ArrayList<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
	/**
	 * Never called: unlike Play services, connecting here cannot fail.
	 */
	private final ArrayList<OnConnectionFailedListener> mConnectionFailedListeners = new ArrayList<OnConnectionFailedListener>();
	private boolean mConnecting;
	private boolean mConnected;

	private GoogleApiClient(Context context)
	{
		mContext = context;
	}

	/**
	 * The context the services of this client work in.
	 */
	public Context getContext()
	{
		return mContext;
	}

	public void connect()
	{
		if (mConnecting || mConnected)
			return;

		mConnecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				mConnecting = false;
				mConnected = true;
				for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mConnectionCallbacks))
				{
					callbacks.onConnected(null);
				}
			}
		});
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public static final class Builder
	{
		private final GoogleApiClient mClient;

		public Builder(Context context)
		{
			mClient = new GoogleApiClient(context);
		}

		public Builder addApi(Api api)
		{
			mClient.mApis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			mClient.mConnectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			mClient.mConnectionFailedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build()
		{
			return mClient;
		}
	}
}
