/*
 * Carries a notification payload as either a Java object or a native handle, and the unused form
 * stays null or 0.
 */
package com.obvavia;

public class NotificationArgument
{
    private long cppObject ;
    private Object object;

    public NotificationArgument (Object instance)
    {
        object = instance;
    }

    public NotificationArgument (long object)
    {
        this.cppObject = object;
    }

    public long getCppObject()
    {
        return cppObject;
    }

    public Object getObject()
    {
        return object;
    }
}
