/*
 * Callback contract for Java observers that receive a posted notification name and its argument.
 */
package com.obvavia;

public interface NotificationObserver
{
    public void notify(String aNotification, final NotificationArgument aArgument);
}
