package com.obnetia.event.test;

import com.obnetia.event.BaseEvent;

/**
 * Test event has a boolean - set when a listener has handled it.
 *
 */
public class TestEvent extends BaseEvent
{
    /**
     * Listeners use this flag to check and record the order of callbacks.
     */
    boolean    mBeenTouched = false;

    TestEvent(Object source) {
	super(source);
    }
}
