package com.obvavia.longrange;

/**
 * 
 * Flags for ComponentPropertyChangeFlags
 *
 */
public class ComponentPropertyChangeFlags
{
	/**
     * No special characteristics.
     */
	public static final int NONE = 0;
	/**
     * Indicates that this change is being made as a direct result of user interface activity, either on the page being
     * designed or in the properties inspector.
     */
	public static final int UI = 1;
	/**
     * This change is being made as a direct result of deserialization of the page from disk.
     */
	public static final int DESERIALIZATION = 2;
	/**
     * This change property ends the editing on a component needing refresh when loading
     */
	public static final int FINALISE_EDIT = 4;
}
