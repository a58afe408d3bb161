/*
 * Caches reference-counted objects per key, creating missing ones through the supplied factory and
 * optionally handing each returned object to a tracker. String keys are normalised with
 * StringUtil.keystr, so " Foo " and "foo" share one entry, and blank strings are rejected. Objects
 * remove their own key from the map when their count reaches zero.
 */
package com.obvavia;

import java.util.HashMap;

/**
 * A map and factory type that can be used to keep and automatically reference count objects that are put into it.
 */
public class ReferenceCountedObjectContainer<T, V>
{
	public interface Factory<T>
	{
		ReferenceCountedObject<T> createReferenceCountedObject(Object key);
	}
	
	private final HashMap<T, ReferenceCountedObject<V>> mMap = new HashMap<T, ReferenceCountedObject<V>>();
	private Factory<V> mFactory;
	
	public ReferenceCountedObjectContainer(Factory<V> factory)
	{
		mFactory = factory;
	}
	
	public int size()
	{
		return mMap.size();
	}
	
	public boolean isEmpty()
	{
		return size() == 0;
	}
	
	public void removeKey(Object key)
	{
		mMap.remove(key);
	}
	
	public V getObject(T key)
	{
		return getObject(key, null);
	}
	
	public V getObject(T key, ReferenceCountedObjectTracker<V> tracker)
	{
		ReferenceCountedObject<V> obj = get(key, tracker);
		return obj != null ? obj.getObject() : null; 
	}
	
	public ReferenceCountedObject<V> get(T key, ReferenceCountedObjectTracker<V> tracker)
	{
        boolean keyIsValid = key != null;
        Object processedKey = key;

        if (key instanceof String)
        {
            String str = StringUtil.keystr((String)key);
            keyIsValid = !StringUtil.isNullOrEmpty(str, true);
            processedKey = str;
        }

        ReferenceCountedObject<V> obj = null;
        
        if (keyIsValid)
        {
        	obj = mMap.get(processedKey);
        	
            // A disposed object still in the map is treated as absent and replaced.
            if (obj != null && obj.isDisposed())
            {
                obj = null;
            }
            
            if (obj == null)
            {
                // The factory receives the raw key, not the normalised one. A new object starts at
                // count 1 and gets no extra addRef, so that one reference is the one a tracker
                // later releases.
                obj = mFactory.createReferenceCountedObject(key);

                if (obj != null)
                {
                	obj.setKeyAndContainer(processedKey, this);
                    mMap.put((T)processedKey, obj);
                }
            }
            else
            {
                // An existing object gains a reference only when a tracker will hold it; without a
                // tracker the caller receives it and the count does not change.
                if (tracker != null) obj.addRef();
            }
        }
        
        // An invalid key returns null. A tracker receives both new and existing objects.
        if (tracker != null && obj != null)
        {
        	tracker.add(obj);
        }

        return obj;
	}
}
