/*
 * Flattens a payload of tagged entries into one plain-text string and places it on the system
 * clipboard, choosing the clipboard API by platform level. Each entry is an Object array whose
 * first element is an Integer tag and second the content. Plain text is appended as is, HTML is
 * converted to its text form, and other tags such as IMAGE_DATA add nothing. Each kept entry is
 * followed by a newline, so entries [0, "a", x] and [1, "<b>b</b>", x] give "a\nb\n".
 */
package com.obvavia.nativepeers;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.obvavia.Application;

public class Clipboard
{

   
   public static final int PLAIN_TEXT = 0;
   public static final int HTML_TEXT = 1;
   public static final int IMAGE_DATA = 2;
   
   @SuppressWarnings("deprecation")
   @SuppressLint("NewApi")
   protected static void NI_copy(Object[] aPayload)
   {
      StringBuilder sBuilder = new StringBuilder();
      if (aPayload != null)
      {
         for (int i = 0; i < aPayload.length; i++)
         {
            // Entries need at least three elements to be read, though only the first two are used;
            // shorter or null entries are skipped.
            Object[] values = (Object[]) aPayload[i];
            if (values != null && values.length >= 3)
            {
               int tag = (Integer) values[0];
             
               if (tag == PLAIN_TEXT)
               {
                  String aString = (String)values[1];
                  if(aString != null)
                  {
                     sBuilder.append(aString);
                     sBuilder.append('\n');
                  }
               }
               else if(tag == HTML_TEXT)
               {
                  String aString = (String)values[1];
                  if(aString != null)
                  {
                     // Html.fromHtml drops the markup, so only the rendered text reaches the
                     // clipboard.
                     Spanned mHtmlBreak = Html.fromHtml(aString);
                     if (mHtmlBreak != null)
                     {
                        sBuilder.append(mHtmlBreak.toString());
                        sBuilder.append('\n');
                     }
                  }
               }
            }
         }


         // When aPayload is null the clipboard is left alone, while an empty array still replaces
         // its contents with an empty string.
         if (Build.VERSION.SDK_INT >= 11)
         {
            ClipboardManager clipboard = (ClipboardManager)
                  Application.getAppContext().getSystemService( Context.CLIPBOARD_SERVICE );
            ClipData clip = ClipData.newPlainText("", sBuilder.toString());
            clipboard.setPrimaryClip(clip);
         }
         else
         {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                  Application.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(sBuilder.toString());

         }
      }
   }

}
