/*
 * RegisteredListener sets mHandled, showing whether that listener is currently registered.
 */
package com.obnetia.event.test;

import com.obnetia.event.BaseEvent;

public class VerifyRegisterEvent extends BaseEvent
{
    public VerifyRegisterEvent(Object source) {
        super(source);
    }

    public boolean mHandled = false;
}
