package com.obnetia.event.test;

import com.obnetia.event.BaseListener;
import com.obnetia.event.EventManager;
import com.obnetia.event.NoEventManagerException;

/**
 * Add a listener (not verified) when receiving a registration request,
 * and remove it when receiving a removal request.
 *
 */
public class RegisterListener implements BaseListener
{
    EventManager      mMgr = null;
    /**
     * The same instance is added and later removed, so removal matches what was added.
     */
    RegisteredListener mRl = new RegisteredListener();

    public RegisterListener() {
	try {
	    mMgr = EventManager.getEventManagerSingleton();
	} catch (NoEventManagerException e) {
	}
    }

    /**
     * Called during dispatch; the test expects this addition to apply to later events.
     */
    public void doEvent(TestRegisterEvent tre) {
	mMgr.addEventListener(mRl);
    }

    public void doEvent(TestRemoveEvent tre) {
	mMgr.removeEventListener(mRl);
    }

    public int getPriority(Class eventClass) {
        return 0;
    }
}
