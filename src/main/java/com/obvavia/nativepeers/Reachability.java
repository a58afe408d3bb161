/*
 * Reports network reachability to native code, judged only by whether the active network is
 * connected.
 */
package com.obvavia.nativepeers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obvavia.Application;

class Reachability {
	private static final int NetworkType_INTERNET = 1;
	private static final int NetworkType_LOCAL = 2;
	
	private static final int NetworkStatus_NOTREACHABLE = 1;
	private static final int NetworkStatus_REACHABLE_LOCAL = 2;
	private static final int NetworkStatus_REACHABLE_INTERNET = 3;
	
	private static int NI_getNetworkStatus(int type) {
		int status = NetworkStatus_NOTREACHABLE;
		
		Context context = Application.getAppContext();
	    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
	    // Any connected network counts for both types: INTERNET yields REACHABLE_INTERNET and
	    // LOCAL yields REACHABLE_LOCAL. No connection or an unknown type code yields NOTREACHABLE.
	    if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
	    	if (type == NetworkType_INTERNET)
	    		status = NetworkStatus_REACHABLE_INTERNET;
	    	else if (type == NetworkType_LOCAL)
	    		status = NetworkStatus_REACHABLE_LOCAL;
	    }
	    
	    return status;
	}
}
