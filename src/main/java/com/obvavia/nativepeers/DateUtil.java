/*
 * Converts between epoch milliseconds and strings for the native side, picking the time zone from
 * useGmt (UTC or the device default) and the locale from useInvariantLocale (device default or
 * US). Long.MIN_VALUE stands for "no date" in both directions: formatting it yields an empty
 * string, and a blank, unparsable or too early input parses to it. The two offset helpers shift a
 * value by the default zone's offset at that instant.
 */
package com.obvavia.nativepeers;

import com.obvavia.Application;
import com.obvavia.LocaleType;
import com.obvavia.TimeZoneType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

class DateUtil
{
   /**
    * Patterns are used unchanged, so callers must pass SimpleDateFormat syntax.
    */
   private static String processFormatString (final String format)
   {
      //Format strings are passed through unchanged.
      return format;
   }
   /**
    * A null format falls back to the locale's SHORT date and time style. The zone is set on the
    * formatter, so both formatting and parsing use it.
    */
   private static DateFormat createFormatter (int useGmt, int useInvariantLocale, final String format)
   {

      final TimeZone tz = getTimeZone(useGmt);
      final Locale loc = getLocale(useInvariantLocale);
      DateFormat formatter;
      if (format != null)
      {
         final String tempString = DateUtil.processFormatString(format);
         formatter = new SimpleDateFormat(tempString, loc);
      }
      else
      {
         formatter = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, loc);
      }
      formatter.setTimeZone(tz);
      return formatter;
   }

   private static Locale getLocale (int useInvariantLocale)
   {
      // Any value other than LocaleType.CURRENT selects Locale.US.
      return (useInvariantLocale == LocaleType.CURRENT) ? Locale.getDefault() : Locale.US;
   }

   private static TimeZone getTimeZone (int useGmt)
   {
      // Any value other than TimeZoneType.UTC selects the device's default zone.
      return (useGmt == TimeZoneType.UTC) ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
   }

   protected static String NI_dateToString (int useGmt, int useInvariantLocale, final String format, long time)
   {
      if (time > Long.MIN_VALUE)
      {
         final DateFormat formatter = createFormatter(useGmt, useInvariantLocale, format);
         return formatter.format(new Date(time));
      }
      return "";
   }

   protected static String NI_dateToDateStringWithDefaultFormatString (int useGmt, int useInvariantLocale, long time)
   {
      if (time > Long.MIN_VALUE)
      {
         final TimeZone tz = getTimeZone(useGmt);
         final Locale loc = getLocale(useInvariantLocale);
         String date;

         //For the default locale, use the system's date format settings
         if (Locale.getDefault() == loc)
         {
            final DateFormat formatter = android.text.format.DateFormat.getDateFormat(Application.getAppContext());
            formatter.setTimeZone(tz);
            date = formatter.format(new Date(time));
         }
         else
         {
            final DateFormat formatter = SimpleDateFormat.getDateInstance(DateFormat.SHORT, loc);
            formatter.setTimeZone(tz);
            date = formatter.format(new Date(time));
         }
         return date;
      }
      return "";
   }

   protected static String NI_dateToTimeStringWithDefaultFormatString (int useGmt, int useInvariantLocale, long time)
   {
      if (time > Long.MIN_VALUE)
      {
         final TimeZone tz = getTimeZone(useGmt);
         final Locale loc = getLocale(useInvariantLocale);
         String date;

         //For the default locale, use the system's time format settings
         if (Locale.getDefault() == loc)
         {
            final DateFormat formatter = android.text.format.DateFormat.getTimeFormat(Application.getAppContext());
            formatter.setTimeZone(tz);
            date = formatter.format(new Date(time));
         }
         else
         {
            final DateFormat formatter = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, loc);
            formatter.setTimeZone(tz);
            date = formatter.format(new Date(time));
         }
         return date;
      }
      return "";
   }

   protected static long NI_stringToDate (int useGmt, int useInvariantLocale, final String format, final String input)
   {
      // Null or whitespace-only input returns the "no date" marker without trying to parse.
      if (input == null || input.trim().equals(""))
      {
         return Long.MIN_VALUE;
      }
      final DateFormat formatter = createFormatter(useGmt, useInvariantLocale, format);
      long res;
      try
      {
         // DateFormat.parse may stop before the end of the string, so trailing text after a valid
         // date is ignored.
         res = formatter.parse(input).getTime();
         final GregorianCalendar cal = new GregorianCalendar();
         cal.setTimeInMillis(res);
         final int year = cal.get(Calendar.YEAR);
         // The year is taken from a calendar in the default zone, not the formatter's zone; for
         // example, "0099-01-01" with pattern "yyyy-MM-dd" gives year 99 and is rejected.
         if (1400 > year)
         {
            return Long.MIN_VALUE;
         }

      }
      catch (final ParseException e)
      {
         return Long.MIN_VALUE;
      }

      return res;
   }

   protected static long NI_utcToLocal (long value)
   {
      TimeZone def = TimeZone.getDefault();
      // getOffset includes daylight saving at that instant; in a zone at UTC+2 this adds 7,200,000
      // ms.
      int offset = def.getOffset(value);
      return (value + offset);
   }

   protected static long NI_localToUTC (long value)
   {
      TimeZone def = TimeZone.getDefault();
      int offset = def.getOffset(value);
      // The offset is looked up by treating the local value as a UTC instant.
      return value - offset;
   }

}
