// Stand-in for Google Play services' Maps API (MapsInitializer): only the members this app calls.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer
{
	private MapsInitializer()
	{
	}

	/**
	 * The stand-in map has no renderer or factories to load, so there is nothing to set up.
	 */
	public static void initialize(Context context)
	{
	}
}
