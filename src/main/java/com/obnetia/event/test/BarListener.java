/*
 * Marks each BarEvent it receives as touched; BarListener2 throws unless that flag is already set.
 */
package com.obnetia.event.test;

import com.obnetia.event.BaseListener;

/**
 * A test event listener.
 *
 */
public class BarListener implements BaseListener {
    public void doEvent(BarEvent be) {
	be.mBeenTouched = true;
    }

    public int getPriority(Class eventClass) {
        return 0;
    }
}
