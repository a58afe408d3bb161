/*
 * Ordered list of ReferenceToNativeObject entries built from handle arrays; each factory makes
 * every element a strong reference, an adopted strong reference or a weak reference. removeAt and
 * remove dispose an entry before dropping it, and dispose releases every entry and then empties
 * the list.
 */
package com.obvavia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ReferenceToNativeObjectList implements Disposable
{
    private ArrayList<ReferenceToNativeObject> mList;

    private ReferenceToNativeObjectList()
    {
        mList = new ArrayList<ReferenceToNativeObject>();
    }

    public static ReferenceToNativeObjectList createStrong(long[] nativeObjects)
    {
        ReferenceToNativeObjectList list = new ReferenceToNativeObjectList();
        for (long v : nativeObjects)
        {
            list.addStrong(v);
        }
        return list;
    }

    public static ReferenceToNativeObjectList createStrongFromNew(long[] nativeObjects)
    {
        ReferenceToNativeObjectList list = new ReferenceToNativeObjectList();
        for (long v : nativeObjects)
        {
            list.addStrongFromNew(v);
        }
        return list;
    }

    public static ReferenceToNativeObjectList createWeak(long[] nativeObjects)
    {
        ReferenceToNativeObjectList list = new ReferenceToNativeObjectList();
        for (long v : nativeObjects)
        {
            list.addWeak(v);
        }
        return list;
    }

    /**
     * Drops entries without disposing them, so strong references are not released here; dispose
     * does that.
     */
    public void clear()
    {
        mList.clear();
    }

    public int size()
    {
        return mList.size();
    }

    public void removeAt(int n)
    {
        // Disposed before removal, so a strong entry releases its native reference.
        mList.get(n).dispose();
        mList.remove(n);
    }

    /**
     * Removes only the first entry holding this handle; when nothing matches, nothing happens.
     */
    public void remove(long obj)
    {
        int n = -1;
        for (int i = 0; i < mList.size(); i++)
        {
            if (mList.get(i).nativeObject() == obj)
            {
                n = i;
                break;
            }
        }
        if (n != -1) removeAt(n);
    }

    public void add(ReferenceToNativeObject nobj)
    {
        // Stores the entry as given; removeAt and dispose later dispose it.
        mList.add(nobj);
    }

    public void addWeak(long weak)
    {
        add(ReferenceToNativeObject.createWeak(weak));
    }

    public void addStrong(long strong)
    {
        add(ReferenceToNativeObject.createStrong(strong));
    }

    public void addStrongFromNew(long strong)
    {
        add(ReferenceToNativeObject.createStrongFromNew(strong));
    }

    public ReferenceToNativeObject get(int n)
    {
        return mList.get(n);
    }

    public void sort(Comparator<ReferenceToNativeObject> comparator)
    {
        // Only reorders the entries; no reference count changes.
        Collections.sort(mList, comparator);
    }

    /// Disposable
    public void dispose()
    {
        // Each entry is disposed before the clear, so each strong reference is released once here.
        for (ReferenceToNativeObject object : mList)
        {
            object.dispose();
        }
        mList.clear();
    }

}
