package com.obnetia.event.test;

/**
 * A child event of FooEvent - receipt of a FooChildEvent will also
 * trigger receipt of a FooEvent.
 *
 */
public class FooChildEvent extends FooEvent
{
    /**
     * Dispatch also reaches FooEvent callbacks, so FooListener gets both doEvent calls.
     */
    FooChildEvent(Object source)
    {
	super(source);
    }
}
