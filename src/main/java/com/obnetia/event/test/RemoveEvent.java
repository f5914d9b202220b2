package com.obnetia.event.test;

import com.obnetia.event.BaseEvent;

/**
 * Status of "handled" can be changed.
 *
 */
public class RemoveEvent extends BaseEvent
{
    public RemoveEvent(Object source) {
        super(source);
    }

    /**
     * Public and mutable so the test can reset it between fires.
     */
    public boolean    mHandled = false;
}
