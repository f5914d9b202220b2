package com.obnetia.semaphore;

import com.obnetia.SixDegreesException;

import junit.framework.TestCase;

/** The task semaphore that the Outlook agent's checks and start-up wait on. */
public class SemaphoreTest extends TestCase {

    /** A task started again after one that failed does not report the old failure. */
    public void testTaskStartedAgainForgetsTheEarlierFailure() throws Exception {
        Semaphore s = new Semaphore();
        s.startTask("Check Outlook");
        s.finishTask(new SixDegreesException("Outlook is gone", null));
        try {
            // The failure given to finishTask is thrown again by waitForTask.
            s.waitForTask(100);
            fail("the failure was not reported");
        } catch (SixDegreesException expected) {
        }
        s.startTask("Check Outlook");
        s.finishTask(null);
        // This would throw if the earlier failure had been kept.
        s.waitForTask(100);
    }
}
