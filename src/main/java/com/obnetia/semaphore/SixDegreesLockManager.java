package com.obnetia.semaphore;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

/**
 * Provides static methods for performing operations
 * on <code>SixDegreesSemaphore</code>'s, such as <code>SixDegreesMutex</code>.
 * It also has a debug variable.
 */
public class SixDegreesLockManager
{

    /**
     * hidden constructor to make sure no one creates an instance
     * of the SixDegreesLockManager
     */
    private SixDegreesLockManager() {}

    public static boolean debug = false;

    private static final int MAX_ID = Integer.MAX_VALUE;

    /**
     * Acquires each lock in the array of <code>SixDegreesSemahpore</code>'s
     * while preventing deadlock by ordering the locking.  The timeout is
     * applied to each lock in turn.
     * @param locks  the array of locks to be acquired
     * @param timeout the timeout in milliseconds
     * @throws InterruptedException
     */
    public static void acquire_multiple(SixDegreesSemaphore[] locks,
                                        long timeout)
    throws InterruptedException
    {
        /* sort the locks by id so they are always taken in the same order */
        Arrays.sort(locks, new Lock_comparator());

        int i = 0;
        try
        {
            for (; i < locks.length; i++)
            {
                locks[i].acquire(timeout);
            }
        }
        finally
        {
            // on a timeout or an interrupt, give back the locks already taken
            if (i < locks.length)
                while (--i >= 0)
                    locks[i].release();
        }
    }
    // use this to sort locks into a specific order
    private static class Lock_comparator implements Comparator
    {
        Lock_comparator()
        {}
        public int compare(Object o1, Object o2)
        {
            // IDs lie between 0 and Integer.MAX_VALUE - 1, so this subtraction cannot overflow.
            return (((SixDegreesSemaphore) o1).id() -
                    ((SixDegreesSemaphore) o2).id());
        }
        public boolean equals(Object other)
        { return other instanceof Lock_comparator; }
    }



    private static Random mRandom = new Random();
    /**
     * Provides a new ID for a SixDegreesSemaphore
     * @return a random non-negative ID for a SixDegreesSemaphore
     */
    public static final synchronized int newID()
    {
        // The upper bound is exclusive, so an ID is never negative. Two locks may still get the
        // same ID.
        return mRandom.nextInt(Integer.MAX_VALUE);
    }
}
