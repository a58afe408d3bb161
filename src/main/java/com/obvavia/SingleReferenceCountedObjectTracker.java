/*
 * Tracks at most one counted object: adding another releases the reference held before, and
 * release acts only when given the object currently held.
 */
package com.obvavia;

public class SingleReferenceCountedObjectTracker<T> implements ReferenceCountedObjectTracker<T>
{
	private ReferenceCountedObject<T> mObject;
	
	@Override
	public void add(ReferenceCountedObject<T> obj)
	{
		if(mObject != null)
		{
			mObject.releaseRef();
			mObject = null;
		}
		
		mObject = obj;
	}

	@Override
	public void release(ReferenceCountedObject<T> obj)
	{
		if(mObject == obj)
		{
			mObject.releaseRef();
			mObject = null;
		}
	}

	@Override
	public void releaseAllObjects()
	{
		if(mObject != null)
		{
			mObject.releaseRef();
			mObject = null;
		}
	}

}
