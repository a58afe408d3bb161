package com.obvavia.mobile;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.obvavia.Application;
import com.obvavia.Disposable;
import com.obvavia.Notification;
import com.obvavia.NotificationArgument;
import com.obvavia.NotificationObserver;
import com.obvavia.PermissionHelper;

import java.util.Date;
import java.util.List;

/**
 * An interface to receive notifications of device location updates.
 *
 */
public class LocationService implements Disposable
{
    /**
     * A listener to receive notifications of location updates.
     */
    public interface OnLocationUpdateListener
    {
        /**
         * Called when there's an update of the device's current location, or when the timeout expires.
         * Inspect the hasTimedOut parameter to check if the location has been recently updated. When not updated, the
         * previous update location is returned.
         * @param sender The LocationService instance that sent the notification.
         * @param hasTimedOut true if the timeout expired without a location update, false if the location is updated.
         * @param currentLocation The current location.
         */
        void onLocationUpdate(LocationService sender, boolean hasTimedOut, GeoLocation currentLocation);
    }

    /**
     * An immutable class object used to store a geographical location and its age.
     */
    public static class GeoLocation
    {
        /**
         * Instantiates a new instance of GeoLocation.
         * A GeoLocation instance with default values is constructed.
         */
        public GeoLocation()
        {

        }

        /**
         * Instantiates a new instance of GeoLocation.
         * @param latitude The latitude.
         * @param longitude The longitude.
         * @param altitude The altitude.
         * @param ageInMilliseconds The age of the fix in milliseconds.
         */
        public GeoLocation(double latitude, double longitude, double altitude, long ageInMilliseconds)
        {
            mLatitude = latitude;
            mLongitude = longitude;
            mAltitude = altitude;
            mAgeInMilliseconds = ageInMilliseconds;
        }

        /**
         * Gets the latitude (in degrees)  of the location.
         * @return The latitude  of the location.
         */
        public double getLatitude()
        {
            return mLatitude;
        }

        /**
         * Gets the longitude (in degrees) of the location.
         * @return The longitude (in degrees) of the location.
         */
        public double getLongitude()
        {
            return mLongitude;
        }

        /**
         * Gets the altitude (in meters) of the location.
         * @return The altitude of the location.
         */
        public double getAltitude()
        {
            return mAltitude;
        }

        /**
         * Gets the age of the fix in milliseconds.
         * @return The age of the fix, in milliseconds.
         */
        public long getAgeInMilliseconds()
        {
            return mAgeInMilliseconds;
        }

        private double mLatitude = 0.0;
        private double mLongitude = 0.0;
        private double mAltitude = 0.0;
        private long mAgeInMilliseconds = 0;
    }

    /**
     * Location detection speed enumeration.
     */
    public enum  UpdateFrequency
    {
        /**
         * Location updates are disabled (suspended).
         */
        DISABLED,

        /**
         * Minimized frequency of location updates (less power used by the detection).
         */
        LOW,

        /**
         * Default frequency of location updates.
         */
        DEFAULT,

        /**
         * High frequency of location updates.
         */
        HIGH,
        /**
         * Maximum frequency of location updates.
         */
        MAXIMUM
    }

    /**
     * Assigns a listener to receive notifications of location updates.
     * @param listener The listener.
     */
    public void setOnLocationUpdateListener(OnLocationUpdateListener listener)
    {
        mOnLocationUpdateListener = listener;
    }
    /**
     * Sets the frequency of location updates.
     * @param updateFrequency The frequency of location updates.
     */
    public void setUpdateFrequency(final UpdateFrequency updateFrequency)
    {
        applyUpdateFrequencyAndAccuracy(updateFrequency, mAccuracy);
    }

    private void applyUpdateFrequencyAndAccuracy(final UpdateFrequency updateFrequency, final float accuracy)
    {
        boolean updatePrefrences =   updateFrequency != mUpdateFrequency || accuracy != mAccuracy;
        if (updatePrefrences)
        {
            cancelLocationUpdateNotification();
            getLocationManager().removeUpdates(mInternalListener);
            mUpdateFrequency = updateFrequency;
            mAccuracy = accuracy;

            long minTime = 0;
            final float minimumDistance = mAccuracy;
            switch (mUpdateFrequency)
            {
                case HIGH:
                    minTime = 10000; //Every 10s
                    break;
                case DEFAULT:
                    minTime = 30000; //Every 30s
                    break;
                case LOW:
                    minTime = 50000; //Every 50s
                    break;
                case DISABLED:
                default:
                    // MAXIMUM requests updates as often as possible.
                    break;
            }

            if(mUpdateFrequency != UpdateFrequency.DISABLED && hasGPSDevice())
            {
                if( mPermissionHelper.checkPermission() )
                {
                    getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minimumDistance, mInternalListener);
                    getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minimumDistance, mInternalListener);
                }
                else
                    mPermissionHelper.requestPermission(new Runnable() {
                        @Override
                        public void run()
                        {
                            mUpdateFrequency = UpdateFrequency.DISABLED;
                            applyUpdateFrequencyAndAccuracy(updateFrequency, accuracy);
                        }
                    }, null);
                scheduleTimeout();
            }
            else if(mUpdateFrequency == UpdateFrequency.DISABLED)
            {
                getLocationManager().removeUpdates(mInternalListener);
                cancelLocationUpdateNotification();
            }
        }
    }
    /**
     * Sets the minimum accuracy to consider when updating the current device location.
     *
     * @param accuracy The accuracy in meters.
     */
    public void setAccuracy(float accuracy)
    {
        applyUpdateFrequencyAndAccuracy(mUpdateFrequency, accuracy);
    }

    /**
     * Sets the maximum age of an acceptable location update. When assigned a value of zero, locations with any age are acceptable.
     *
     * @param maxAcceptableLocationAgeInMilliseconds The maximum age (in milliseconds) for location to be considered as acceptable.
     */
    public void setMaxAcceptableLocationAge(long maxAcceptableLocationAgeInMilliseconds)
    {
        mMaxAcceptableLocationAge = maxAcceptableLocationAgeInMilliseconds;
    }
    /**
     * @return The maximum age (in milliseconds) for a location to be considered acceptable. When this value is zero, locations with any age are acceptable.
     */
    public long getMaxAcceptableLocationAge()
    {
        return mMaxAcceptableLocationAge;
    }
    /**
     * Sets the waiting time between location updates.
     * The onLocationUpdate interface methods are called if timeout expires and there are no updates yet.
     *
     * @param timeoutInMilliseconds The time period in milliseconds.
     */
    public void setTimeout(long timeoutInMilliseconds)
    {
        mTimeoutInMilliseconds = timeoutInMilliseconds;
        scheduleTimeout();
    }
    /**
     * @return Returns true when the device has both a GPS and a network location provider, false otherwise.
     */
    public static boolean hasGPSDevice()
    {
        final LocationManager manager = (LocationManager) Application.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager != null)
        {
            final List<String> providers = manager.getAllProviders();
            return providers != null && providers.contains(LocationManager.GPS_PROVIDER)&& providers.contains(LocationManager.NETWORK_PROVIDER);
        }
        else
        {
            return false;
        }
    }
    /*
     * (non-Javadoc)
     * @see com.obvavia.Disposable#dispose()
     */
    @Override
    public void dispose()
    {
        mIsDisposed = true;
        Notification.removeObserver(mObserver);
        setUpdateFrequency(UpdateFrequency.DISABLED);
        cancelLocationUpdateNotification();
    }
    /**
     * Returns the current device location.
     * @return The current device location.
     */
    public GeoLocation getCurrentLocation()
    {
        return mCurrentLocation;
    }

    public LocationService()
    {
        Notification.addObserver("LnsApplicationPaused", mObserver);
        Notification.addObserver("LnsApplicationResumed", mObserver);
        mPermissionHelper = PermissionHelper.create(PermissionHelper.PERMISSIONTYPE_LOCATION);
    }
    /*
     * Internal implementation.
     */
    private LocationManager getLocationManager()
    {
        return (LocationManager) Application.getAppContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private void scheduleTimeout()
    {
        cancelLocationUpdateNotification();
        if(mUpdateFrequency != UpdateFrequency.DISABLED)
        {
            mHasLocationUpdate = false;
            if (mTimeoutInMilliseconds > 0)
            {
                Application.runOnMainThreadWithDelay(mLocationUpdateRunnable, mTimeoutInMilliseconds);
            }
        }
    }

    private void cancelLocationUpdateNotification()
    {
        Application.cancelRunOnMainThread(mLocationUpdateRunnable);
    }

    private class LocationUpdateRunnable implements Runnable
    {
        @Override
        public void run()
        {
            if (mOnLocationUpdateListener != null)
            {
                boolean hasTimedOut = !mHasLocationUpdate;
                mOnLocationUpdateListener.onLocationUpdate(LocationService.this, hasTimedOut, mCurrentLocation);
            }
            scheduleTimeout();
        }
    }
    /**
     * Listener class that receives notifications from the LocationManager.
     */
    private class InternalLocationListener implements LocationListener
    {

        private String mLastProvider;
        private Date mLastGpsFixTimestamp;

        /**
         * {@inheritDoc}
         */
        @Override
        public void onLocationChanged(Location location)
        {
            if (mUpdateFrequency != UpdateFrequency.DISABLED && !mIsDisposed)
            {
                Date now = new Date();
                String currentProvider = location.getProvider();

                boolean isGpsFix = currentProvider.equals(LocationManager.NETWORK_PROVIDER) == false;
                GeoLocation geoLocation = new GeoLocation(location.getLatitude(), location.getLongitude(), location.getAltitude(), now.getTime() - location.getTime());
                boolean canUpdateLocation = mLastProvider == null || mLastProvider.equals(LocationManager.NETWORK_PROVIDER) || isGpsFix || mLastGpsFixTimestamp == null;

                if (!canUpdateLocation)
                {
                    //Location measure by GPS transitions to a wifi/tower detection if there are no fixes in 5min.
                    canUpdateLocation = now.getTime() - mLastGpsFixTimestamp.getTime() > (60000 * 5);
                    if (canUpdateLocation)
                    {
                        mLastGpsFixTimestamp = null;
                    }
                }

                if (canUpdateLocation && mMaxAcceptableLocationAge != 0)
                {
                    canUpdateLocation = geoLocation.getAgeInMilliseconds() < mMaxAcceptableLocationAge;
                }

                if (canUpdateLocation)
                {
                    //We have at least one location update.
                    cancelLocationUpdateNotification();
                    mLastProvider = currentProvider;
                    mCurrentLocation = geoLocation;
                    mHasLocationUpdate = true;
                    if (isGpsFix)
                    {
                        mLastGpsFixTimestamp = now;
                    }
                    Application.runOnMainThread(mLocationUpdateRunnable, false);
                }
            }
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public void onProviderDisabled(String provider)
        {
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public void onProviderEnabled(String provider)
        {
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }

    private class Observer implements NotificationObserver
    {
        @Override
        public void notify(String notificationName, NotificationArgument argument)
        {
            if(notificationName.equals("LnsApplicationPaused"))
            {
                mUpdateFrequencyBackup = mUpdateFrequency;
                setUpdateFrequency(UpdateFrequency.DISABLED);
            }
            else if(notificationName.equals("LnsApplicationResumed"))
            {
                setUpdateFrequency(mUpdateFrequencyBackup);
            }
        }
    }

    private OnLocationUpdateListener mOnLocationUpdateListener;
    private final InternalLocationListener mInternalListener = new InternalLocationListener();
    private final LocationUpdateRunnable mLocationUpdateRunnable = new LocationUpdateRunnable();
    private UpdateFrequency mUpdateFrequency = UpdateFrequency.DISABLED;
    private UpdateFrequency mUpdateFrequencyBackup= UpdateFrequency.DISABLED;
    private float mAccuracy = 0;
    private long mMaxAcceptableLocationAge = 0;
    private long mTimeoutInMilliseconds = 0;
    private GeoLocation mCurrentLocation = new GeoLocation();
    private boolean mHasLocationUpdate = false;
    private boolean mIsDisposed = false;
    private final Observer mObserver = new Observer();
    private PermissionHelper mPermissionHelper;
}
