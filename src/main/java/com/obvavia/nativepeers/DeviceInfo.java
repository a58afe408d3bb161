/*
 * Reports device facts to the native side: a screen size category from 0 to 3, the portrait screen
 * size in density-independent pixels written into a caller's buffer, a landscape flag, the
 * two-letter language, the country, the OS release and the model name. Each method reads current
 * configuration or Build values on every call and keeps no state.
 */
package com.obvavia.nativepeers;

import android.content.res.Configuration;
import android.os.Build;

import com.obvavia.Application;
import com.obvavia.drawing.DefaultDimensions;
import com.obvavia.drawing.Size;

import java.nio.ByteBuffer;
import java.util.Locale;

class DeviceInfo
{

   protected static int NI_screenSizeCategory()
   {
      // The mask keeps only the size bits; an undefined or unknown size leaves result at 0, the
      // same as small.
      int screenConfig = Application.getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
      int result = 0;
      switch (screenConfig)
      {
      case Configuration.SCREENLAYOUT_SIZE_SMALL:
         result = 0;
         break;
      case Configuration.SCREENLAYOUT_SIZE_NORMAL:
         result = 1;
         break;
      case Configuration.SCREENLAYOUT_SIZE_LARGE:
         result = 2;
         break;
      case Configuration.SCREENLAYOUT_SIZE_XLARGE:
         result = 3;
         break;
      }
      return result;
   }

   protected static void NI_screenPortraitResolution(ByteBuffer dstSize)
   {
      Size scrSize = DefaultDimensions.portraitScreenSize();
      // Android gives us screen dimension in pixels. To compensate for different screen-pixel densitites,
      // the native side expects everything in density independent pixels.
      int w = (int)Application.convertPixelToDp(scrSize.getWidth());
      // The int cast truncates, so 359.7 dp becomes 359.
      int h = (int)Application.convertPixelToDp(scrSize.getHeight());
      scrSize.setWidth(w);
      scrSize.setHeight(h);
      // The buffer layout is whatever Size.writeToByteBuffer writes.
      scrSize.writeToByteBuffer(dstSize);
   }

   protected static int NI_screenOrientation()
   {

      Configuration config = Application.getAppContext().getResources().getConfiguration();
      // An exposed hardware keyboard counts as landscape even when the configuration reports
      // portrait.
      if (config.orientation == Configuration.ORIENTATION_LANDSCAPE || config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
      {
         return 1;
      }
      return 0; //0 means portrait mode
   }

   protected static String NI_currentSystemLanguage()
   {
      final String language = Locale.getDefault().getLanguage();
      // Longer codes are cut to two letters, so "fil" becomes "fi".
      return language.length() > 2 ? language.substring(0, 2) : language;
   }

   protected static String NI_currentLocaleCountry()
   {

      // This can be an empty string when the default locale carries no country.
      final String country = Locale.getDefault().getCountry();
      return country;
   }

   protected static String NI_deviceOperatingSystemVersion()
   {
      return Build.VERSION.RELEASE;
   }

   protected static String NI_deviceName()
   {
      return Build.MODEL;
   }

}
