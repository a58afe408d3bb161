package com.obvavia.mobile;

import android.location.Address;
import android.location.Location;

/**
 * Represent a coordinate of a location.
 */
public class GeoCoordinate {
    private double mLatitude; // latitude in degrees
    private double mLongitude; // longitude in degrees
    private double mAltitude;

    public GeoCoordinate() {
    }

    /**
     * Copies all three fields, so later edits to other do not affect this instance.
     */
    public GeoCoordinate(GeoCoordinate other) {
        mLatitude = other.mLatitude;
        mLongitude = other.mLongitude;
        mAltitude = other.mAltitude;
    }

    public GeoCoordinate copy() {
        return new GeoCoordinate(this);
    }

    /**
     * Altitude stays 0 because Address carries no altitude.
     */
    public GeoCoordinate(Address address) {
        mLatitude = address.getLatitude();
        mLongitude = address.getLongitude();
    }

    /**
     * Altitude stays 0; the Location altitude is not copied.
     */
    public GeoCoordinate(Location loc) {
        mLatitude = loc.getLatitude();
        mLongitude = loc.getLongitude();
    }

    public GeoCoordinate(double lat, double lng) {
        this(lat, lng, 0);
    }

    public GeoCoordinate(double lat, double lng, double alt) {
        mLatitude = lat;
        mLongitude = lng;
        mAltitude = alt;
    }

    /**
     * get the latitude of the coordinate
     * 
     * @return latitude in degrees
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * set the latitude of the coordinate
     * 
     * @param value
     *            - latitude in degrees
     */
    public void setLatitude(double value) {
        mLatitude = value;
    }

    /**
     * get the longitude of the coordinate
     * 
     * @return longitude in degrees
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * set the longitude of the coordinate
     * 
     * @param value
     *            - longitude in degrees
     */
    public void setLongitude(double value) {
        mLongitude = value;
    }

    /**
     * get the altitude of the coordinate
     * 
     * @return altitude
     */
    public double getAltitude() {
        return mAltitude;
    }

    /**
     * set the altitude of the coordinate
     * 
     * @param value
     *            - altitude
     */
    public void setAltitude(double value) {
        mAltitude = value;
    }

    /**
     * Expects at least three Double entries in the order latitude, longitude, altitude, which is
     * the order toObjectArray writes.
     */
    public void readObjectArray(Object[] data) {
        int i = 0;
        mLatitude = (Double) data[i++];
        mLongitude = (Double) data[i++];
        mAltitude = (Double) data[i++];
    }

    public Object[] toObjectArray() {
        return new Object[] { mLatitude, mLongitude, mAltitude };
    }

    public static GeoCoordinate fromObjectArray(Object[] objarray) {
        GeoCoordinate coord = new GeoCoordinate();
        coord.readObjectArray(objarray);
        return coord;
    }

    public static GeoCoordinate fromAddress(Address address) {
        return new GeoCoordinate(address);
    }
}
