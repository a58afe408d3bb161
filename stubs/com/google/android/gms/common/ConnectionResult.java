// Stand-in for Google Play services' ConnectionResult: only the members this app calls.
package com.google.android.gms.common;

/**
 * The reason a GoogleApiClient could not connect. The stand-in client always connects, so none
 * is ever made; the app only names the type in its failure callback.
 */
public final class ConnectionResult
{
	private ConnectionResult()
	{
	}
}
