/*
 * Logs the class name of each BaseEvent it receives at debug level, under the "com.obnetia.event"
 * log4j category, and reports priority 0.
 */
package com.obnetia.event.test;

import com.obnetia.event.BaseEvent;
import com.obnetia.event.BaseListener;

import org.apache.log4j.Category;

/**
 * A test listener that logs every event it receives.
 *
 */
public class EventLogger implements BaseListener
{
    Category mLog = Category.getInstance("com.obnetia.event");

    public void doEvent(BaseEvent event)
    {
	mLog.debug("Received event: " + event.getClass().getName());
    }

    public int getPriority(Class eventClass) {
        return 0;
    }
}
