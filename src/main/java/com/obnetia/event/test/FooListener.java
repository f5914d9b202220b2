/*
 * Checks dispatch order when one FooChildEvent reaches both callbacks: the FooEvent callback fails
 * if the touched flag is already set and then sets it, while the FooChildEvent callback fails
 * unless it is set. getPriority returns 1 for the FooEvent class and 0 for any other, caching the
 * class found by name.
 */
package com.obnetia.event.test;

import com.obnetia.SixDegreesException;
import com.obnetia.event.BaseListener;

/**
 * Test event listener - gets called on a FooEvent or a FooChildEvent;
 * the FooEvent callback has higher priority and must run first.
 */
public class FooListener implements BaseListener
{
    static Class fooEventClass = null;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public void doEvent(FooChildEvent fce) throws SixDegreesException
    {
	if (fce.mBeenTouched == false)
	    throw new SixDegreesException("I should have been called second!", null);
    }

    public void doEvent(FooEvent fe) throws SixDegreesException
    {
	if (fe.mBeenTouched == true)
	    throw new SixDegreesException("FooChidldEvent should not " +
					  "have been called before FooEvent!", null);

	fe.mBeenTouched = true;
    }

    public int getPriority(Class eventClass) {
        int     priority = 0;

        // A missing class surfaces as NoClassDefFoundError from loadClass.
        if (fooEventClass == null)
            fooEventClass = loadClass("com.obnetia.event.test.FooEvent");
        if (fooEventClass == eventClass)
            priority = 1;
        return priority;
    }
}
