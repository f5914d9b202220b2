/*
 * Fired so RegisterListener registers its RegisteredListener from inside a callback.
 */
package com.obnetia.event.test;

import com.obnetia.event.BaseEvent;

/**
 * Tests for registration.
 *
 */
public class TestRegisterEvent extends BaseEvent
{
    public TestRegisterEvent(Object source) {
        super(source);
    }
}
