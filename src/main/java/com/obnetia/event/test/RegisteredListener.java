package com.obnetia.event.test;

import com.obnetia.event.BaseListener;

/**
 * A listener that ought to get registered.
 *
 */
public class RegisteredListener implements BaseListener {
    /**
     * Receives VerifyRegisterEvent once RegisterListener has added it during dispatch.
     */
    public void doEvent(VerifyRegisterEvent vre) {
	vre.mHandled = true;
    }

    public int getPriority(Class eventClass) {
        return 0;
    }
}
