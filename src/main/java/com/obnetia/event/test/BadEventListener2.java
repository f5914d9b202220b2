package com.obnetia.event.test;

import com.obnetia.event.BaseListener;

/**
 * Different kind of bad listener - one whose callback returns a value
 */
public class BadEventListener2 implements BaseListener {
    /**
     * The non-void return type is what registration must reject here.
     */
    public Object doEvent(BarEvent be) {
	return null;
    }

    public int getPriority(Class eventClass) {
        return 0;
    }
}
