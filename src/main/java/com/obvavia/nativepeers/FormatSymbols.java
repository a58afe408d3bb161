/*
 * Supplies the default locale's minus sign, decimal and grouping separators and grouping size to
 * native callers from one shared DecimalFormatSymbols built when the class loads, while the plus
 * sign is a fixed character.
 */
package com.obvavia.nativepeers;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

class FormatSymbols 
{

  private static final DecimalFormatSymbols mDecimal = new DecimalFormatSymbols();
  
  private static DecimalFormatSymbols instance() {
    return mDecimal;
  }
  
  protected static char NI_getPlusSign() 
  {
    return '+';
  }
  
  protected static char NI_getMinusSign() 
  {
    return instance().getMinusSign();
  }

  protected static int NI_getGroupingSize() 
  {
    // A new DecimalFormat is built on each call, because grouping size belongs to the format
    // pattern and is not held in the shared symbols.
    DecimalFormat decimalFormat = new DecimalFormat();
    return decimalFormat.getGroupingSize();
  }

  protected static char NI_getDecimalSeparator() 
  {
    return instance().getDecimalSeparator();
  }

  protected static char NI_getGroupingSeparator() 
  {
    return instance().getGroupingSeparator();
  }

}
