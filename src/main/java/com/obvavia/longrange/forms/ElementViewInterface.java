/*
 * Lets a view report the LRElement it belongs to.
 */
package com.obvavia.longrange.forms;

public interface ElementViewInterface
{
	public LRElement getOwner();
}
