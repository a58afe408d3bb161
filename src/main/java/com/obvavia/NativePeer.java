/*
 * Holds a long handle to a native object for subclasses to use, and a zero handle means no peer is
 * bound. The handle can be set by a constructor, by setNativePeer or by NI_setNativePeer.
 * NI_finalize runs the subclass finalize hook first and then zeroes the handle, so hasPeer reports
 * false afterwards.
 */
package com.obvavia;

public abstract class NativePeer
{
    private long mNativeObject;

    public NativePeer() {}

    public NativePeer(long nativeObject)
    {
        mNativeObject = nativeObject;
    }

    protected void runOnMainThread(Runnable runnable, boolean triggerCallbackAsync)
    {
        Application.runOnMainThread(runnable, triggerCallbackAsync);
    }

    public long peer()
    {
        return mNativeObject;
    }

    public boolean hasPeer()
    {
        return peer() != 0;
    }
    
    public void setNativePeer(long peer) {
    	mNativeObject = peer;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality depends only on the handle, so any two unbound peers (both holding 0) compare
        // equal.
        return obj instanceof NativePeer && peer() == ((NativePeer)obj).peer();
    }

    protected final void NI_setNativePeer(long m)
    {
        mNativeObject = m;
    }

    protected final void NI_finalize()
    {
        // The hook runs while the handle is still set, so subclass cleanup can still read peer().
        finalize();
        mNativeObject = 0;
    }

    @Override
    protected void finalize()
    {
        // Will be implemented in subclasses
    }
}
