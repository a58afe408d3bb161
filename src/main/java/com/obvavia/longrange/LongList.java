/*
 * Wraps an ArrayList of boxed Longs behind primitive long accessors; toArray unboxes into a new
 * long array.
 */
package com.obvavia.longrange;

import java.util.ArrayList;

public class LongList
{
    private final ArrayList<Long> mList = new ArrayList<Long>();

    public void clear()
    {
        mList.clear();
    }

    public void add( long value )
    {
        mList.add( value );
    }

    public int size()
    {
        return mList.size();
    }

    public long get( int index )
    {
        return mList.get( index );
    }

    public void set( int index, long value )
    {
        mList.set( index, value );
    }
    
    /**
     * The int index selects ArrayList.remove(int), so this removes by position, not by value.
     */
    public void removeAt( int index )
    {
        mList.remove( index );
    }

    public long[] toArray()
    {
        long[] array = new long[size()];

        for ( int i = 0; i < array.length; ++i )
        {
            array[i] = mList.get( i );
        }

        return array;
    }
}
