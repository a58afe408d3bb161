/*
 * Contract for objects that free what they hold through an explicit dispose call.
 */
package com.obvavia;

public interface Disposable
{
	void dispose();
}
