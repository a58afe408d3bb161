/*
 * Static string helpers for null and blank handling, joining, locale-independent key
 * normalisation, adding or removing a prefix, and reading a zero-terminated byte field from a
 * ByteBuffer.
 */
package com.obvavia;

import java.nio.ByteBuffer;
import java.util.Locale;

public class StringUtil
{
    private static String mNewLine = System.getProperty("line.separator");

    public static String newLine()
    {
        return mNewLine;
    }

    public static String nullIfEmptyString(String value)
    {
        return nullIfEmptyString(value, false); 
    }
    
    /**
     * Trimming happens before the length test, so "  " becomes null when trim is true but stays "
     * " when it is false.
     */
    public static String nullIfEmptyString(String value, boolean trim)
    {
        if (value != null)
        {
            if (trim) value = value.trim();
            if (value.length() == 0) value = null;
        }

        return value;
    }
    
    public static String trim(String value)
    {
    	return value != null ? value.trim() : value;
    }

    public static String join(String separator, boolean trim, boolean includeEmptyEntries, String[] objects)
    {
        Object[] objs = new Object[objects.length];
        for (int n = 0; n < objs.length; ++n)
        {
            objs[n] = objects[n];
        }

        return join(separator, trim, includeEmptyEntries, objs);
    }

    /**
     * Null and empty items, and blank ones when trim is set, count as empty and get a separator
     * only when includeEmptyEntries is true. For example, with separator "," and items a, null, b,
     * the result is "a,,b" when empty entries are included and "a,b" otherwise.
     */
    public static String join(String separator, boolean trim, boolean includeEmptyEntries, Object... objects)
    {
        StringBuilder value = new StringBuilder();

        int itemCount = 0;

        for (Object obj : objects)
        {
            String str = null;

            if (obj != null)
            {
                str = obj.toString();
                if (trim) str = str.trim();
                if (str.length() == 0) str = null;
            }

            if (includeEmptyEntries || str != null)
            {
                if (itemCount > 0)
                {
                    value.append(separator);
                }

                ++itemCount;
            }

            if (str != null)
            {
                value.append(str);
            }
        }

        return value.toString();
    }

    /**
     * With checkWhiteSpace set, a string holding only whitespace counts as empty.
     */
    public static boolean isNullOrEmpty(String value, boolean checkWhiteSpace)
    {
        boolean isNullOrEmpty = value == null;

        if (!isNullOrEmpty)
        {
            String s = checkWhiteSpace ? value.trim() : value;
            isNullOrEmpty = s.length() == 0;
        }

        return isNullOrEmpty;
    }
    
    public static String toLowerInvariant(String value)
    {
    	// Locale.ENGLISH makes the case folding independent of the device locale, which for
    	// example avoids the Turkish dotless i.
    	return value.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Normalises keys by trimming and then lower-casing, so " Foo " gives "foo"; null stays null.
     */
    public static String keystr(String value)
    {
        return (value != null ? toLowerInvariant(value.trim()) : value);
    }
    
    public static String ensureDoesNotStartWith(String value, String subString, boolean trim)
    {
    	if (value != null)
    	{
        	if (trim) value = value.trim();
        	
    		// The prefix is stripped once only, so "//a" with prefix "/" gives "/a".
    		if (value.startsWith(subString))
    		{
    			value = value.substring(subString.length());
    		}
    	}
    	
    	return value;
    }
    
    public static String ensureStartsWith(String value, String subString, boolean trim)
    {
    	if (value != null)
    	{
        	if (trim) value = value.trim();
        	
        	if (!value.startsWith(subString))
        	{
        		value = subString + value;
        	}
    	}
    	
    	return value;
    }

	public static String ensureNotEmpty(boolean trim, String value, String defaultValue) 
	{
		// A blank string counts as empty only when trim is true; otherwise the original, untrimmed
		// value is returned.
		return isNullOrEmpty(value, trim) ? defaultValue : value;
	}
	
    /**
     * Reads exactly size bytes, which advances the buffer position, and cuts the text at the first
     * zero byte; the bytes are decoded with the platform default charset.
     */
    public static String extractNullTerminatedFromByteBuffer(ByteBuffer buf, int size)
    {
        byte[] ptr = new byte[size];
        buf.get(ptr);

        int len = 0;

        while (len < size && ptr[len] != 0) ++len;

        String value = new String(ptr, 0, len);
        return value;
    }
    
    public static String emptyStringIfNull(String value) {
    	return value == null ? "" : value;
    }
}
