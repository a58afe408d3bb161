/*
 * Immutable registry entry that binds a notification name to either a Java observer, with handle
 * 0, or a native handle, with a null Java observer.
 */
package com.obvavia;

class NotificationObserverItem
{
    public final NotificationObserver observer;
    public final long cppObserver;
    public final String notification;

    public NotificationObserverItem (String notification, NotificationObserver observer)
    {
        this.notification = notification;
        this.observer = observer;
        cppObserver = 0;
    }
    
    public NotificationObserverItem (String notification, long cppObserver)
    {
        this.notification = notification;
        this.observer = null;
        this.cppObserver = cppObserver;
    }
}
