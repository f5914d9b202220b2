/*
 * Unchecked exception thrown when acquiring a semaphore times out.
 */
package com.obnetia.semaphore;

public class SixDegreesTimedOut
extends
    RuntimeException
{
    public SixDegreesTimedOut()
    {
        super("Timed out while waiting to acquire semaphore");
    }
};
