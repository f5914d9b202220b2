/*
 * Fired so RegisterListener unregisters its RegisteredListener from inside a callback.
 */
package com.obnetia.event.test;

import com.obnetia.event.BaseEvent;

public class TestRemoveEvent extends BaseEvent
{
    public TestRemoveEvent(Object source) {
        super(source);
    }
}
