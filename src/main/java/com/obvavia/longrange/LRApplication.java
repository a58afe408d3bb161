/*
 * Exposes the base Application's main activity through this package's application class.
 */
package com.obvavia.longrange;

import com.obvavia.ui.Activity;

public class LRApplication extends com.obvavia.Application
{
    public static Activity getMainActivity()
    {
        return com.obvavia.Application.getMainActivity();
    }
}
