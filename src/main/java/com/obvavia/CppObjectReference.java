/*
 * Wraps a native object handle, where 0 means null, optionally retaining it on construction.
 * dispose releases the handle and sets it to 0, so repeated calls release it only once.
 */
package com.obvavia;

public class CppObjectReference implements Disposable
{
	private long mCppObject;

	public CppObjectReference(long cppObject, boolean retain)
	{
		mCppObject = cppObject;
		// Even when retain is false, dispose still releases the handle.
		if (cppObject != 0 && retain)
		{
			CppRuntime.retainObject(cppObject);
		}
	}

	@Override
	public void dispose()
	{
		if (mCppObject != 0)
		{
			CppRuntime.releaseObject(mCppObject);
			mCppObject = 0;
		}
	}

	public long getCppObject()
	{
		return mCppObject;
	}

	public boolean isNotNull()
	{
		return mCppObject != 0;
	}

	public boolean isNull()
	{
		return mCppObject == 0;
	}
}
