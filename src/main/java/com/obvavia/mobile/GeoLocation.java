/*
 * Holds one map location as a type tag plus an optional coordinate and placemark, along with
 * display text, an ID and a color, and converts it to and from Object arrays. toObjectArray writes
 * a flat list: ID, text, color and type number, then the coordinate's three doubles and the
 * placemark's eight strings, 15 entries in all. readObjectArray reads type, a nested coordinate
 * array, a nested placemark array, text, ID and color, in that order.
 */
package com.obvavia.mobile;

import com.obvavia.IntEnum;
import com.obvavia.IntEnumUtil;
import com.obvavia.drawing.ColorUtil;

import java.util.ArrayList;

/**
 * Represent a location on a map.
 */
public class GeoLocation {

    /**
     * Each constant carries the number that toInt returns, which toObjectArray and readObjectArray
     * use to encode the type.
     */
    public static enum LocationType implements IntEnum {
        UNSPECIFIED(0),
        COORDINATE(1),
        PLACEMARK(2);
        
        private final int mValue;

        @Override
        public final int toInt() {
            return mValue;
        }
        
        private LocationType(int value) {
            mValue = value;
        }
    }
    
    private LocationType mType = LocationType.UNSPECIFIED;
    private GeoPlacemark mPlacemark;
    private GeoCoordinate mCoordinate;
    private String mText;
    private String mID;
    /**
     * Starts as ColorUtil.UNDEFINED; only readObjectArray changes it.
     */
    private int mColor = ColorUtil.UNDEFINED;

    public GeoLocation() {
    }

    public GeoLocation(GeoCoordinate coord) {
        mCoordinate = coord;
        mType = LocationType.COORDINATE;
    }

    /**
     * The placemark and coordinate are copied through their copy methods, so the two locations do
     * not share them; ID and color are not copied and keep their initial values.
     */
    public GeoLocation(GeoLocation other) {
        mText = other.mText;
        mType = other.mType;
        mPlacemark = other.mPlacemark == null ? null : other.mPlacemark.copy();
        mCoordinate = other.mCoordinate == null ? null : other.mCoordinate.copy();
    }

    public GeoLocation(GeoPlacemark place) {
        mPlacemark = place;
        mType = LocationType.PLACEMARK;
    }

    public GeoLocation copy() {
        return new GeoLocation(this);
    }

    public void setID(String value) {
        mID = value;
    }

    /**
     * the location is presented by a GeoPlacemark, including address.
     * 
     * @param place
     */
    public void setPlacemark(GeoPlacemark place) {
        mPlacemark = place;
    }

    public GeoPlacemark getPlacemark() {
        return mPlacemark;
    }

    public void setCoordinate(GeoCoordinate coord) {
        mCoordinate = coord;
    }

    public GeoCoordinate getCoordinate() {
        return mCoordinate;
    }

    /**
     * get the text of this location.
     * 
     * @return the text to be displayed
     */

    public String getText() {
        return mText;
    }

    /**
     * Set the text of this location.
     * 
     * @param value
     *            - text to be displayed
     */
    public void setText(String value) {
        mText = value;
    }

    /**
     * Set the type of this location
     * 
     * @param value
     */
    public void setType(LocationType value) {
        mType = value;
    }

    public LocationType getType() {
        return mType;
    }

    public String getID() {
        return mID;
    }

    public int getColor() {
        return mColor;
    }

    public void readObjectArray(Object[] data) {
        int i = 0;
        // UNSPECIFIED is passed as the default for the conversion. Each element is cast to its
        // expected type, so an element of another type throws ClassCastException, and a shorter
        // array throws ArrayIndexOutOfBoundsException.
        mType = IntEnumUtil.toEnumValue((Integer) data[i++], LocationType.values(), LocationType.UNSPECIFIED);

        mCoordinate = GeoCoordinate.fromObjectArray((Object[]) data[i++]);

        mPlacemark = GeoPlacemark.fromObjectArray((Object[]) data[i++]);

        mText = (String) data[i++];
        mID = (String) data[i++];
        mColor = (Integer) data[i++];
    }

    public static GeoLocation fromObjectArray(Object[] objarray) {
        GeoLocation loc = new GeoLocation();
        loc.readObjectArray(objarray);
        return loc;
    }

    public Object[] toObjectArray() {
        ArrayList<Object> values = new ArrayList<Object>();
        values.add(mID);
        values.add(mText);
        values.add(mColor);
        values.add(mType.toInt());

        // A missing coordinate is written as three zeros and a missing placemark as eight empty
        // strings, so the array length stays 15 whichever parts are set.
        GeoCoordinate coord = mCoordinate;
        if (coord == null) {
            coord = new GeoCoordinate();
        }

        GeoPlacemark place = mPlacemark;
        if (place == null) {
            place = new GeoPlacemark();
        }

        // flatten coordinate and placemark data
        Object[] gcobj = coord.toObjectArray();
        for (Object obj : gcobj) {
            values.add(obj);
        }

        Object[] tlobj = place.toObjectArray();
        for (Object obj : tlobj) {
            values.add(obj);
        }

        return values.toArray();

    }

}
