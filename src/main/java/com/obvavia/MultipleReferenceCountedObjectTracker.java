/*
 * Keeps reference-counted objects in a list and calls releaseRef when one is released or when
 * releaseAllObjects runs. The same object may be added several times, and each release removes and
 * releases one occurrence.
 */
package com.obvavia;

import java.util.ArrayList;

public class MultipleReferenceCountedObjectTracker<T>
		implements ReferenceCountedObjectTracker<T>
{
	private final ArrayList<ReferenceCountedObject<T>> list = new ArrayList<ReferenceCountedObject<T>>();

	@Override
	public void add(ReferenceCountedObject<T> obj)
	{
		if (obj != null)
		{
			list.add(obj);
		}
	}

	@Override
	public void release(ReferenceCountedObject<T> obj)
	{
		if (obj != null)
		{
			// remove drops the first equal entry, and releaseRef is called only if the object was
			// being tracked.
			if (list.remove(obj))
			{
				obj.releaseRef();
			}
		}
	}

	@Override
	public void releaseAllObjects()
	{
		for (ReferenceCountedObject<T> obj : list)
		{
			obj.releaseRef();
		}
		list.clear();
	}
}
