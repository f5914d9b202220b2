package com.obnetia.event.test;

import com.obnetia.event.BaseEvent;
import com.obnetia.event.BaseListener;

/**
 * Registration must reject this listener because it is not public.
 *
 */
class NonPublicListener implements BaseListener {
    /**
     * The callback itself is valid; registration must reject this class for being package-private.
     */
    public void doEvent(BaseEvent be) {
    }

    public int getPriority(Class eventClass) {
        return 0;
    }
}
