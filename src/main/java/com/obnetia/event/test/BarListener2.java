package com.obnetia.event.test;

import com.obnetia.SixDegreesException;
import com.obnetia.event.BaseListener;

/**
 * Another test event listener.
 *
 */
public class BarListener2 implements BaseListener {
    public void doEvent(BarEvent be) throws SixDegreesException {
	// BarListener must have handled the event before this one.
	if (be.mBeenTouched == false)
	    throw new SixDegreesException("Hey, I was called first!", null);

	be.mBeenTouched = true;
    }

    /**
     * -1 is below BarListener's 0, so this runs second and the flag check in doEvent passes.
     */
    public int getPriority(Class eventClass) {
        return -1;
    }
}
