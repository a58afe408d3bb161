/*
 * Wraps a value with a manual reference count that starts at 1. When releaseRef brings the count
 * to 0, it calls disposeObject, clears the value and removes its key from the owning container. A
 * count of -1, set by stopCountingReference, makes addRef and releaseRef do nothing, so the object
 * is then never disposed through releaseRef.
 */
package com.obvavia;

public abstract class ReferenceCountedObject<T>
{
    private T mObject;
    private int mReferenceCount;
    private ReferenceCountedObjectContainer<?, ?> mContainer;
    private Object mKey;

    protected ReferenceCountedObject(T obj)
    {
        mObject = obj;
        mReferenceCount = 1;
    }

    public boolean isDisposed()
    {
        return mReferenceCount == 0;
    }

    void stopCountingReference()
    {
        mReferenceCount = -1;
    }
    
    void setKeyAndContainer(Object key, ReferenceCountedObjectContainer<?, ?> container)
    {
    	mContainer  = container;
    	mKey = key;
    }

    void addRef()
    {
        if (mReferenceCount >= 0)
        {
            ++mReferenceCount;
        }
    }

    void releaseRef()
    {
        if (mReferenceCount >= 0)
        {
            if (isDisposed())
            {
                // For example, with a count of 1, calling releaseRef twice disposes the object on
                // the first call and throws ObjectDisposedException on the second.
                throw new ObjectDisposedException();
            }

            --mReferenceCount;

            if (mReferenceCount == 0)
            {
                this.disposeObject();
                mObject = null;
                
                if(mContainer != null && mKey != null)
                {
                	mContainer.removeKey(mKey);
                }
            }
        }
    }

    protected T getObject()
    {
        return mObject;
    }

    protected abstract void disposeObject();
}
