/*
 * Holds a native object handle as either a weak or a strong reference; for strong references,
 * CppRuntime.retainObject is paired with CppRuntime.releaseObject when the handle is dropped. The
 * factories choose whether construction retains: createStrong retains, while createStrongFromNew
 * and setStrongFromNew take the handle without retaining it. Every setter first drops the current
 * handle through setToNull, so a strong handle is released before it is replaced.
 */
package com.obvavia;

/**
 * 某些地方需要对cpp层对象进行简单地引用，既有weak引用，又有strong引用。通过retainObject和releaseObject来对此对象进行
 * 引用计数。
 */
public class ReferenceToNativeObject implements Disposable
{
    private long mNativeObject;
    private boolean mStrongReferenceToNativeObj = false;

    private ReferenceToNativeObject(long nativeObject, boolean isStrongReference, boolean addRefCountRightAway)
    {
        mNativeObject = nativeObject;
        mStrongReferenceToNativeObj = isStrongReference;
        // Retains only when the reference is strong and addRefCountRightAway is set.
        if (mStrongReferenceToNativeObj && addRefCountRightAway)
        {
            CppRuntime.retainObject(mNativeObject);
        }
    }

    public static ReferenceToNativeObject createNull()
    {
        return new ReferenceToNativeObject(0, false, false);
    }

    public static ReferenceToNativeObject createWeak(long nativeObject)
    {
        return new ReferenceToNativeObject(nativeObject, false, false);
    }

    public static ReferenceToNativeObject createStrong(long nativeObject)
    {
        return new ReferenceToNativeObject(nativeObject, true, true);
    }

    public static ReferenceToNativeObject createStrongFromNew(long nativeObject)
    {
        return new ReferenceToNativeObject(nativeObject, true, false);
    }

    /**
     * Retains whether the reference is weak or strong, so a caller pairs it with releaseRefCount;
     * a zero handle is skipped.
     */
    public void addRefCount()
    {
        if (mNativeObject != 0)
        {
            CppRuntime.retainObject(mNativeObject);
        }
    }

    public void releaseRefCount()
    {
        if (mNativeObject != 0)
        {
            CppRuntime.releaseObject(mNativeObject);
        }
    }

    public long nativeObject()
    {
        return mNativeObject;
    }

    public boolean isNull()
    {
        return nativeObject() == 0;
    }

    public boolean hasNativeObject()
    {
        return nativeObject() != 0;
    }

    public void setToNull()
    {
        if (mNativeObject != 0)
        {
            // Only strong references are released, and a weak handle is simply forgotten. Once the
            // handle is 0, further calls do nothing, so disposing twice does not release twice.
            if (mStrongReferenceToNativeObj)
            {
                releaseRefCount();
            }

            mNativeObject = 0;
        }
    }

    public void setStrong(long strong)
    {
        setToNull();
        mStrongReferenceToNativeObj = true;
        mNativeObject = strong;
        addRefCount();
    }

    public void setStrongFromNew(long strong)
    {
        setToNull();
        mStrongReferenceToNativeObj = true;
        mNativeObject = strong;
    }

    public void setWeak(long weak)
    {
        setToNull();
        mStrongReferenceToNativeObj = false;
        mNativeObject = weak;
    }

    /**
     * Only the handles are compared, so a weak and a strong reference to the same object are
     * equal.
     */
    public boolean equals(Object obj)
    {
        return obj instanceof ReferenceToNativeObject && this.nativeObject() == ((ReferenceToNativeObject)obj).nativeObject();
    }

    /// Disposable
    @Override
    public void dispose()
    {
        setToNull();
    }

}
