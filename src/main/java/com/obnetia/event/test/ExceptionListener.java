/*
 * Throws a SixDegreesException on every ExceptionEvent, so TestEventManager can check that
 * fireEvent surfaces the failure as an EventException.
 */
package com.obnetia.event.test;

import com.obnetia.SixDegreesException;
import com.obnetia.event.BaseListener;

/**
 * Callback for ExceptionEvent.  Throws SixDegreesException.
 *
 */
public class ExceptionListener implements BaseListener
{

    public void doEvent(ExceptionEvent ee) throws SixDegreesException
    {
	throw new SixDegreesException("Hi, I'm throwing an exception", null);
    }

    public int getPriority(Class eventClass) {
        return 0;
    }
}
