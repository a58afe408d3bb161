/*
 * Contract for holding counted objects and releasing their references, either one at a time or all
 * at once.
 */
package com.obvavia;

public interface ReferenceCountedObjectTracker<T>
{
    void add(ReferenceCountedObject<T> obj);
    void release(ReferenceCountedObject<T> obj);
    void releaseAllObjects();
}
