/*
 * Keeps a static list of entries, each binding a notification name to either a Java
 * NotificationObserver or a native observer handle, and delivers posted notifications to the
 * matching entries. Posting wraps the payload, which is a Java object or a native handle, and
 * schedules delivery through Application.runOnMainThread. The delivery pass walks a snapshot of
 * the list. Java observers are rechecked against the live list before each call, native observers
 * go to onReceivingNotification, and a native argument handle is released once when the pass ends.
 */
package com.obvavia;

import java.util.ArrayList;

public class Notification
{
    /**
     * Duplicates are allowed: adding the same observer twice for one name gives two entries and
     * two deliveries per post.
     */
    private static ArrayList<NotificationObserverItem> observers = new ArrayList<NotificationObserverItem>();

    public static void postNotification(String aName, Object aObject)
    {
        postNotification(aName, aObject, false);
    }

    public static void postNotification(final String aName, Object aObject, boolean triggerCallbackAsync)
    {
        final NotificationArgument aArgument = new NotificationArgument(aObject);
        postNotificationImpl(aName, aArgument, triggerCallbackAsync);
    }

    /**
     * Native entry point: the argument wraps a native handle, which the delivery pass releases
     * after notifying, and the async flag is always false here.
     */
    private static void NI_postNotification(final String aName, long cppArgumentObject)
    {
        final NotificationArgument aArgument = new NotificationArgument(cppArgumentObject);
        postNotificationImpl(aName, aArgument, false);
    }
    
    private static void NI_addObserver(String name, long cppObserverObject)
    {
        NotificationObserverItem observer =
                new NotificationObserverItem(name, cppObserverObject);

        observers.add(observer);
    }
    
    /**
     * The name is ignored, so every entry with this native handle is removed, whatever
     * notification it was registered for.
     */
    private static boolean NI_removeObserver(String name, long cppObserverObject)
    {
        return Notification.removeObserver(cppObserverObject);
    }

    private static void postNotificationImpl(
            final String aName, final NotificationArgument aArgument, boolean triggerCallbackAsync)
    {
        Application.runOnMainThread(new Runnable()
        {
            public void run()
            {
                // The snapshot is taken inside the runnable, so it reflects the observers
                // registered when delivery runs, and callbacks that add or remove observers do not
                // disturb this iteration.
                final ArrayList<NotificationObserverItem> clone =
                        (ArrayList<NotificationObserverItem>)observers.clone();

                while (clone.size() > 0)
                {
                    NotificationObserverItem observerItem = clone.get(0);

                    if (observerItem.notification.equals(aName))
                    {
                        if (observerItem.observer != null)
                        {
                            // Rechecks the live list, so an observer removed by an earlier
                            // callback in this same pass is skipped even though it is still in the
                            // snapshot.
                            if (isObserverExisted(observerItem.notification, observerItem.observer))
                            {
                                observerItem.observer.notify(aName, aArgument);
                            }
                        }

                        if (observerItem.cppObserver != 0)
                        {
                            onReceivingNotification(
                                observerItem.cppObserver, aName, aArgument.getCppObject());
                        }
                    }

                    // Removal is by identity, and each entry is a distinct instance, so this drops
                    // the head just read and every entry is visited once.
                    clone.remove(observerItem);
                }

                // Released once per post, after every observer has run; Java-object arguments
                // carry 0 and skip this step.
                if (aArgument.getCppObject() != 0)
                {
                    CppRuntime.releaseObject(aArgument.getCppObject());
                }
            }
        }, triggerCallbackAsync);
    }

    public static void addObserver(String name, NotificationObserver observer)
    {
        NotificationObserverItem observerItem =
                new NotificationObserverItem(name, observer);

        observers.add(observerItem);
    }

    public static void addObserver(String name, long cppObserverObject)
    {
        NotificationObserverItem observerItem =
                new NotificationObserverItem(name, cppObserverObject);

        observers.add(observerItem);
    }

    /**
     * The index advances only when nothing is removed, so consecutive matches are all removed. The
     * observer is matched by reference under every name.
     */
    public static void removeObserver(NotificationObserver observer)
    {
        int i = 0;

        while (i < observers.size())
        {
            if (observers.get(i).observer == observer)
            {
                observers.remove(i);
            }
            else
            {
                ++i;
            }
        }
    }

    public static void removeObserver(String name, NotificationObserver observer)
    {
        int i = 0;

        while (i < observers.size())
        {
            NotificationObserverItem item = observers.get(i);

            if (item.observer == observer && item.notification.equals(name))
            {
                observers.remove(i);
            }
            else
            {
                ++i;
            }
        }
    }

    /**
     * Returns true if at least one entry matched. Passing 0 also matches every Java-observer
     * entry, because those entries store 0 as their handle.
     */
    public static boolean removeObserver(long cppObserverObject)
    {
        boolean observerFound = false;
        int i = 0;

        while (i < observers.size())
        {
            if (observers.get(i).cppObserver == cppObserverObject)
            {
                observers.remove(i);
                observerFound = true;
            }
            else
            {
                ++i;
            }
        }

        return observerFound;
    }

    /**
     * Only Java-observer entries count; native entries registered for the name are ignored.
     */
    public static boolean isObserverExisted(String name)
    {
        boolean containsObserver = false;
        int n = 0;

        while (n < Notification.observers.size())
        {
            NotificationObserverItem observerItem = observers.get(n);

            if (observerItem.notification.equals(name) &&
                    observerItem.observer != null)
            {
                containsObserver = true;
                break;
            }

            ++n;
        }

        return containsObserver;
    }

    /**
     * Matches by reference. With a null observer this finds native entries, whose observer field
     * is null.
     */
    public static boolean isObserverExisted(String name, Object observer)
    {
        boolean containsObserver = false;
        int n = 0;

        while (n < Notification.observers.size())
        {
            NotificationObserverItem observerItem = observers.get(n);

            if (observerItem.notification.equals(name) &&
                    observerItem.observer == observer)
            {
                containsObserver = true;
                break;
            }

            ++n;
        }

        return containsObserver;
    }
    
    private native static void onReceivingNotification(long cppObserverObject, String name, long cppAssociatedObject);
}
