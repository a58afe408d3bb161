// Stand-in for the Android support library's ActivityCompat: only the members this app calls.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

/**
 * Hands each call on to the platform's own method (API 23 and later).
 */
public class ActivityCompat
{
	protected ActivityCompat()
	{
	}

	public static int checkSelfPermission(Context context, String permission)
	{
		return context.checkSelfPermission(permission);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
	{
		// Unlike the library, gives no results below API 23.
		activity.requestPermissions(permissions, requestCode);
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission)
	{
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void invalidateOptionsMenu(Activity activity)
	{
		activity.invalidateOptionsMenu();
	}
}
