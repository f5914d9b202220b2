package com.obnetia.semaphore;

/** SixDegrees semaphores are intended to be used to control concurrent access to

    critical resources.

    Thread safety: SixDegreesMutexes must be thread-safe.  That is, they must

        be usable by several threads simultaneously

        protecting the same shared resource.

    Recursiveness: SixDegreesMutexes must be recursive.  That is, a thread, T,

       may call acquire() on a mutex M multiple times

       without blocking.  If a thread, T, owns mutex M,

       then T's subsequent calls to acquire() on M

       MUST NOT cause T to block on M).

    Ownership: SixDegreesMutex comes with a notion of ownership,

       that is, if thread T has locked SixDegreesMutex

       M, then calls to owner() return true.  Otherwise,

       it returns false.

    Multiple-mutex protection: SixDegreesMutexes have identifiers

       (assigned at creation time).  This enables the

       SixDegreesLockManager to prevent deadlocks where a thread

       needs to lock multiple mutexes simultaneously.
*/


interface SixDegreesSemaphore
{
	/**
	 * In SixDegreesMutex, 0 tries once, Long.MAX_VALUE waits without limit, and a timeout throws
	 * SixDegreesTimedOut.
	 */
	public abstract void acquire(long timeout_in_ms) throws InterruptedException;

    /**
     * Used by SixDegreesLockManager to order locks, so it must stay fixed for the lock's lifetime.
     */
    public abstract int id();
	public abstract void release();
}
