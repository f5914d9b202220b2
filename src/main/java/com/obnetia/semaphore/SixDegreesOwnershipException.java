/*
 * Unchecked exception that a mutex's release() throws when the caller does not own it.
 */
package com.obnetia.semaphore;

public class
    SixDegreesOwnershipException
extends
    RuntimeException
{
    public SixDegreesOwnershipException()
    {
        super("Thread calling release() doesn't own SixDegreesMutex");
    }
}
