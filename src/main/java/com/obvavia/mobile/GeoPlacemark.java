/*
 * Stores an address as eight string parts and builds them from an Android Address, with
 * getStreetName picking the street text out of the address lines. readObjectArray and
 * toObjectArray use the same field order, so an array from one feeds the other, and both turn null
 * into an empty string. toString joins the non-empty parts, except countryCode, one per line.
 */
package com.obvavia.mobile;

import android.location.Address;
import android.text.TextUtils;

import com.obvavia.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * represent the location with a street name, postcode, etc.
 */
public class GeoPlacemark {
    /**
     * Fields start empty rather than null, which appendLine relies on because it calls length on
     * each value.
     */
    public String street = "";
    public String locality = "";
    public String subLocality = "";
    public String administrativeArea = "";
    public String subAdministrativeArea = "";
    public String postalCode = "";
    public String country = "";
    public String countryCode = "";

    public GeoPlacemark() {
    }

    /**
     * Every part except street is taken as is, with null turned into an empty string.
     */
    public GeoPlacemark(Address addr) {
        locality = StringUtil.emptyStringIfNull(addr.getLocality());
        subLocality = StringUtil.emptyStringIfNull(addr.getSubLocality());
        administrativeArea = StringUtil.emptyStringIfNull(addr.getAdminArea());
        country = StringUtil.emptyStringIfNull(addr.getCountryName());
        countryCode = StringUtil.emptyStringIfNull(addr.getCountryCode());
        postalCode = StringUtil.emptyStringIfNull(addr.getPostalCode());
        subAdministrativeArea = StringUtil.emptyStringIfNull(addr.getSubAdminArea());
        street = getStreetName(addr);
    }

    public GeoPlacemark(GeoPlacemark other) {
        street = other.street;
        locality = other.locality;
        subLocality = other.subLocality;
        administrativeArea = other.administrativeArea;
        subAdministrativeArea = other.subAdministrativeArea;
        postalCode = other.postalCode;
        country = other.country;
        countryCode = other.countryCode;
    }

    public GeoPlacemark copy() {
        return new GeoPlacemark(this);
    }

    /**
     * Scans the address lines in order and stops at the first one that yields a street. For each
     * line it tries, in turn: a line made only of thoroughfare and sub-thoroughfare; the side of
     * the locality that holds the thoroughfare; the side of the locality away from the admin area;
     * and finally the whole line, if a thoroughfare or sub-thoroughfare was found in it.
     */
    public static String getStreetName(Address addr) {

        String thoroughfare = addr.getThoroughfare();
        String subThoroughfare = addr.getSubThoroughfare();
        String locality = addr.getLocality();
        String adminArea = addr.getAdminArea();
        String streetName = null;

        for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
            String addrline = addr.getAddressLine(i);

            // skip empty strings
            if (addrline == null || addrline.length() <= 0) {
                continue;
            }

            // replace all ',' with ' '
            addrline = addrline.replace(",", " ");
            // Commas are already spaces. If nothing is left after removing both street parts and
            // all spaces, the line holds only those parts. For example, with thoroughfare "Main
            // St", sub-thoroughfare "12" and line "12 Main St,", the removals leave "", so the
            // street is "12 Main St ".
            String remain = addrline.replace(StringUtil.emptyStringIfNull(thoroughfare), ""); // omit
            // thoroughfare
            remain = remain.replace(StringUtil.emptyStringIfNull(subThoroughfare), "");
            remain = remain.replace(" ", "");
            remain = remain.trim();

            if (remain.length() == 0) {
                // only contains thoroughfare and/or subthoroughfare, use it as the street
                streetName = addrline;
                break;
            }

            // find out whether it contains locality, adminarea, etc
            ArrayList<String> words = new ArrayList<String>();
            if (!StringUtil.isNullOrEmpty(thoroughfare, true)) {
                words.add(thoroughfare);
            }
            if (!StringUtil.isNullOrEmpty(subThoroughfare, true)) {
                words.add(subThoroughfare);
            }
            if (!StringUtil.isNullOrEmpty(locality, true)) {
                words.add(locality);
            }
            if (!StringUtil.isNullOrEmpty(adminArea, true)) {
                words.add(adminArea);
            }

            // Longest first, so a longer part claims its position before a shorter part contained
            // in it.
            Collections.sort(words, new Comparator() { // sort words by length in
                        // descending order, so bigger
                        // word comes first
                        public int compare(Object arg0, Object arg1) {
                            int len1 = ((String) arg0).length();
                            int len2 = ((String) arg1).length();

                            if (len1 > len2) {
                                return -1;
                            } else if (len1 == len2) {
                                return 0;
                            } else {
                                return 1;
                            }
                        }
                    });
            // determine the index of each word
            Map<String, Integer> indexes = new HashMap<String, Integer>(); // word, index
            // Each word is searched from 0, then from that start plus its own length, until it
            // lands on an index no earlier word took. For thoroughfare "Paris Road" and locality
            // "Paris" in "Paris Road Paris", "Paris Road" takes 0; "Paris" finds 0 taken, searches
            // from 5 and gets 11.
            for (String word : words) { // go through all the words and locate their index in the address line
                for (int start = 0; start < addrline.length(); start += word.length()) {
                    int index = addrline.indexOf(word, start);
                    if (!indexes.containsValue(index)) { // avoid the same index (same
                        // word twice, we want to get
                        // next matching)
                        indexes.put(word, index);
                        break;
                    }
                }
            }

            // get the index of all the components
            int tindex = -1;
            int sindex = -1;
            int lindex = -1;
            int aindex = -1;

            if (indexes.containsKey(thoroughfare))
                tindex = indexes.get(thoroughfare);
            if (indexes.containsKey(subThoroughfare))
                sindex = indexes.get(subThoroughfare);
            if (indexes.containsKey(locality))
                lindex = indexes.get(locality);
            if (indexes.containsKey(adminArea))
                aindex = indexes.get(adminArea);

            // For "Springfield Main St" with locality "Springfield" at 0 and thoroughfare "Main
            // St" after it, the street is the text from index 11, " Main St". A blank result falls
            // through to the next check instead of ending the search.
            if (lindex >= 0 && tindex >= 0) {
                // if both locality and thoroughfare are there, take the part of the addrline
                // after or before the locality as street
                if (tindex > lindex)
                    streetName = addrline.substring(lindex + locality.length());
                else
                    streetName = addrline.substring(0, lindex);
                if (!StringUtil.isNullOrEmpty(streetName, true)) {
                    break; // done with the street name
                }
            }

            if (aindex >= 0 && lindex >= 0) {
                // if both admin area and locality are there, take the part of the addrline
                // after or before the locality as street
                if (lindex > aindex)
                    streetName = addrline.substring(lindex + locality.length());
                else
                    streetName = addrline.substring(0, lindex);
                if (!StringUtil.isNullOrEmpty(streetName, true)) {
                    break; // done with the street name
                }
            }

            // Reaching here with neither street part found means this line can't supply a street.
            if (tindex < 0 && sindex < 0) { // no thoroughfare and sub thoroughfare, try the next line
                continue;
            }

            streetName = addrline;
            break;
        }

        // No line matched. Every line not equal to the country name is appended with a trailing
        // comma, so lines "A", "B" and country "C" give "A,B,". When getMaxAddressLineIndex is
        // below zero, the result is empty.
        if (streetName == null) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                String line = addr.getAddressLine(i);
                if (!TextUtils.equals(line, addr.getCountryName())) { // skip the country
                    builder.append(line).append(",");
                }
            }
            streetName = builder.toString();
        }

        return streetName;
    }

    /**
     * Expects at least eight elements, each a String or null, in the order toObjectArray writes
     * them.
     */
    public void readObjectArray(Object[] data) {
        int i = 0;
        street = StringUtil.emptyStringIfNull((String) data[i++]);
        locality = StringUtil.emptyStringIfNull((String) data[i++]);
        subLocality = StringUtil.emptyStringIfNull((String) data[i++]);
        administrativeArea = StringUtil.emptyStringIfNull((String) data[i++]);
        subAdministrativeArea = StringUtil.emptyStringIfNull((String) data[i++]);
        postalCode = StringUtil.emptyStringIfNull((String) data[i++]);
        country = StringUtil.emptyStringIfNull((String) data[i++]);
        countryCode = StringUtil.emptyStringIfNull((String) data[i++]);
    }

    public Object[] toObjectArray() {
        return new Object[] { StringUtil.emptyStringIfNull(street),
                StringUtil.emptyStringIfNull(locality),
                StringUtil.emptyStringIfNull(subLocality),
                StringUtil.emptyStringIfNull(administrativeArea),
                StringUtil.emptyStringIfNull(subAdministrativeArea),
                StringUtil.emptyStringIfNull(postalCode),
                StringUtil.emptyStringIfNull(country),
                StringUtil.emptyStringIfNull(countryCode) };
    }

    public static GeoPlacemark fromObjectArray(Object[] objarray) {
        GeoPlacemark place = new GeoPlacemark();
        place.readObjectArray(objarray);
        return place;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        appendLine(str, street);
        appendLine(str, locality);
        appendLine(str, subLocality);
        appendLine(str, administrativeArea);
        appendLine(str, subAdministrativeArea);
        appendLine(str, postalCode);
        appendLine(str, country);

        return str.toString();
    }

    /**
     * Empty parts are skipped, and a separator is added only between parts, so there is no leading
     * or trailing newline.
     */
    private static void appendLine(StringBuilder str, String line) {
        if (line.length() > 0) {
            if (str.length() > 0) {
                str.append(StringUtil.newLine());
            }
            str.append(line);
        }

    }
}
