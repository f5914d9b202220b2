package com.obnetia.event.test;

import com.obnetia.event.BaseListener;

/**
 * Its callback takes an extra parameter.  This is an error and should
 * be caught at listener registration time.
 *
 */
public class BadEventListener implements BaseListener {
    /**
     * The second parameter makes this callback signature invalid, so registration must reject the
     * whole listener.
     */
    public void doEvent(FooEvent fe, Object objHack) {
    }

     public int getPriority(Class eventClass) {
        return 0;
    }
}
