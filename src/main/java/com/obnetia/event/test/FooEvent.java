package com.obnetia.event.test;

/**
 * Another test event
 *
 */
public class FooEvent extends TestEvent
{
    /**
     * Package-private; FooChildEvent shares this class's callbacks and its mBeenTouched flag.
     */
    FooEvent(Object source)
    {
	super(source);
    }
}
