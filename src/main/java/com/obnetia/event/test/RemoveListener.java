package com.obnetia.event.test;

import com.obnetia.event.BaseListener;

/**
 * Given a RemoveEvent, marks it as handled.
 *
 */
public class RemoveListener implements BaseListener {
    /**
     * A set flag shows this listener was registered when the event fired.
     */
    public void doEvent(RemoveEvent re) {
        re.mHandled = true;
    }

    public int getPriority(Class eventClass) {
        return 0;
    }
}
