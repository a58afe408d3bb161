/*
 * Integer codes for the kind of data an input accepts, running from UNSPECIFIED at 0 to DATE_TIME
 * at 7.
 */
package com.obvavia.longrange.forms;

public class InputDataType {

    public static final int UNSPECIFIED = 0;

    public static final int NUMBER = 1;
    public static final int PHONE_NUMBER = 2;
    public static final int EMAIL = 3;


    public static final int WHOLENUMBER = 4;
    public static final int DATE = 5;
    public static final int TIME = 6;
    public static final int DATE_TIME = 7;

}
