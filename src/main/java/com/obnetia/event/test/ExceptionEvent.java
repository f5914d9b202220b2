package com.obnetia.event.test;

import com.obnetia.event.BaseEvent;

/**
 * Listener for this event will throw exception
 *
 */
public class ExceptionEvent extends BaseEvent
{
    /**
     * Firing this with ExceptionListener registered must reach the caller as an EventException.
     */
    public ExceptionEvent(Object source)
    {
	super(source);
    }
}
