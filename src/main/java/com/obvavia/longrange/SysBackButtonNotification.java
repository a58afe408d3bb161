/*
 * Mutable flag for back-button notifications; it starts out as handled (true).
 */
package com.obvavia.longrange;

public class SysBackButtonNotification {

    private boolean mHandled = true;


    public boolean isHandled() {
        return mHandled;
    }

    public void setHandled(boolean handled) {
        mHandled = handled;
    }
}
