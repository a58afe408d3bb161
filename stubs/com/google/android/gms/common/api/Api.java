// Stand-in for Google Play services' Api: only the members this app calls.
package com.google.android.gms.common.api;

/**
 * Names a service that a GoogleApiClient is built for (such as LocationServices.API).
 */
public final class Api
{
	private final String mName;

	public Api(String name)
	{
		mName = name;
	}

	@Override
	public String toString()
	{
		return mName;
	}
}
