/*
 * Native retain and release for object handles, plus a queue that defers releases to the main
 * thread. releaseObjectDelayed appends a handle and posts the shared work unit unless one is
 * already pending. The work unit releases every queued handle and clears the list.
 */
package com.obvavia;

import java.util.ArrayList;

public class CppRuntime
{
	public native static void retainObject(long cppObject);
	public native static void releaseObject(long cppObject);
	/**
	 * Handles waiting for release; the list also serves as the lock for the queue and the
	 * scheduled flag.
	 */
	private static ArrayList<Long> mCppObjectToReleaseList = new ArrayList<Long>();
	/**
	 * True from when the work unit is posted until it starts running.
	 */
	private static boolean mRunCppObjectReleaseWorkUnitScheduled = false;
	private static ReleaseCppObjectWorkUnit releaseCppObjectWorkUnit = new ReleaseCppObjectWorkUnit();


	// -------------------------------------------------------------------------------------------
	// class - ReleaseCppObjectWorkUnit
	//--------------------------------------------------------------------------------------------
	static class ReleaseCppObjectWorkUnit implements Runnable
	{
		// -------------------------------------------------------------------------------------------
		// run
		//--------------------------------------------------------------------------------------------
		@Override
		public void run()
		{
			synchronized (mCppObjectToReleaseList)
			{
				// The flag is cleared under the lock before draining, so any add after this run
				// releases the lock posts a new run.
				mRunCppObjectReleaseWorkUnitScheduled = false;
				for (Long i : mCppObjectToReleaseList)
				{
					CppRuntime.releaseObject(i);
				}
				mCppObjectToReleaseList.clear();
			}
		}
	}

	// -------------------------------------------------------------------------------------------
	// releaseObjectDelayed
	//--------------------------------------------------------------------------------------------
	public synchronized static void releaseObjectDelayed(long cppObject)
	{
		// The method also holds the class lock, but the work unit takes only the list lock, and
		// that lock is what coordinates the two.
		synchronized (mCppObjectToReleaseList)
		{
			mCppObjectToReleaseList.add(cppObject);
			if (!mRunCppObjectReleaseWorkUnitScheduled)
			{
				mRunCppObjectReleaseWorkUnitScheduled = true;
				// A non-blocking post, so callers on any thread return at once; Application's
				// handler must already exist.
				Application.runOnMainThread(releaseCppObjectWorkUnit, false);
			}
		}
	}

	/**
	 * Entry point for native code to queue a deferred release.
	 */
	private static void NI_releaseCppObjectDelayed(long cppObject)
	{
		releaseObjectDelayed(cppObject);
	}

}
