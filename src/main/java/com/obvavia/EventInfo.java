/*
 * Marks an event as programmatic or user-driven. The two shared constants are mutable through
 * setProgrammatic, so changing one changes it for every holder.
 */
package com.obvavia;

public class EventInfo
{
	public static final EventInfo PROGRAMMATIC = new EventInfo(true);
	public static final EventInfo USER_INTERACTION = new EventInfo(false);

	private boolean mProgrammatic;

	public EventInfo(boolean programmatic)
	{
		mProgrammatic = programmatic;
	}

	public boolean isProgrammatic()
	{
		return mProgrammatic;
	}

	public void setProgrammatic(boolean programmatic)
	{
		mProgrammatic = programmatic;
	}
}
