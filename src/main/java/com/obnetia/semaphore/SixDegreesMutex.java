package com.obnetia.semaphore;

import java.util.Date;

/**
 * This is a recursive mutex which means the same thread can acquire multiple
 * locks.  When the number of locks acquired matches the number of calls
 * to <code>release</code> the lock is freed.
 */
public class SixDegreesMutex implements SixDegreesSemaphore
{
    /**
     * for synchronizing
     */
    private Thread mOwner = null;    // owner of the lock
    private int mLockCount = 0;

    private static final boolean debug = false;
    private final int mId = SixDegreesLockManager.newID();

    public synchronized void acquire(long timeout)
    throws InterruptedException
    {
        // A timeout of 0 tries once. Long.MAX_VALUE waits without limit. Any other value,
        // including a negative one, uses the deadline loop below.
        if(timeout == 0)
        {
            // returns immediately
            if (!acquireWithoutBlocking())
                throw new SixDegreesTimedOut();
            return;
        }

        else if (timeout == Long.MAX_VALUE)
        {
            // block indefinitely
            while (acquireWithoutBlocking() == false)
                wait(timeout);
            return;
        }

        // map timeout to absolute time so while loop
        // can grab the lock before timing out
        long start_time_in_ms = new Date().getTime();

        while (!acquireWithoutBlocking())
        {
            long current_time_in_ms = new Date().getTime();
            long elapsed = current_time_in_ms - start_time_in_ms;

            if (timeout <= elapsed)
            {
                throw new SixDegreesTimedOut();
            }
            // Wait only for the time left. For example, with a timeout of 500 and 120 ms gone, the
            // wait is 380. Waiting releases the monitor so release() can get in.
            wait(timeout - elapsed);
        }
    }


    /**
     * Acquires the semaphore without blocking.
     * @return true if the lock was acquired and false otherwise
     */
    public synchronized boolean acquireWithoutBlocking()
    {
        if (mOwner == null)
        {
            mOwner = Thread.currentThread();
            mLockCount = 1;
            return true;
        }
        // Re-entry by the owner only raises the count, so it needs a matching release.
        if (mOwner == Thread.currentThread())
        {
            mLockCount++;
            return true;
        }
        return false;
    }

    /**
     * Number of locks held currently held on this Mutex.
     * An owner can increase this by calling acquire multiple times.
     * @return the lock count as an <code>int</code>
     */
    public int currentLockCount()
    {
        return mLockCount;
    }


    /**
     *
     * @return the ID used to order this mutex among other locks
     */
    public int id()
    {
        return mId;
    }


    public boolean owner()
    {
        if (mOwner == Thread.currentThread())
            return true;
        return false;
    }

    public synchronized void release()
    {
        if (mOwner == Thread.currentThread())
        {
            // The lock is freed only when the count reaches zero. notifyAll wakes every thread
            // blocked in acquire.
            if (--mLockCount <= 0)
            {
                mOwner = null;
                notifyAll();
            }
        }
        else
        {
            throw new SixDegreesOwnershipException();
        }
    }

};
