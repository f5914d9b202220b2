/*
 * Tracks when a single task finishes so that another thread can wait for it. A worker calls
 * startTask, then finishTask with null or the exception it failed with. A waiter calls
 * waitForTask, which blocks until notifyAll from finishTask or until the timeout, and then
 * rethrows any stored failure. Exceptions that are not SixDegreesExceptions are replaced by a
 * fatal one built from a resource bundle that carries the task name.
 */
package com.obnetia.semaphore;

import com.obnetia.SixDegreesException;

import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * task helper class<br>
 * tracks the completion of a task so that a calling thread can wait for it
 * and receive any exception the task finished with
 *
 */
public class Semaphore
{

    ///////////////////////////
    // PRIVATE CLASS MEMBERS //
    ///////////////////////////
    private String mTaskName = null;
    /**
     * The waiting loop tests this flag again after every wakeup, so a spurious wakeup does not end
     * the wait early.
     */
    private boolean mTaskComplete = false;
    /**
     * Null means the task succeeded or has not finished yet.
     */
    private SixDegreesException mTaskException = null;

    ///////////////////////
    // PRIVATE FUNCTIONS //
    ///////////////////////
    private final void checkException()
    throws SixDegreesException
    {
        // Throws the same stored instance each time, so every waitForTask call after a failed
        // finish throws that same object.
        if (mTaskException != null)
            throw mTaskException;
    }

    //////////////////////
    // PUBLIC FUNCTIONS //
    //////////////////////

    public void finishTask(Exception ex)
    {
        synchronized (this)
        {
            if (ex != null)
            {
                // A SixDegreesException is kept as it is. Any other type is replaced by a fatal
                // "exceptionInTask" exception that carries only the task name.
                if (ex instanceof SixDegreesException)
                    this.mTaskException = (SixDegreesException) ex;
                else
                {
                    ResourceBundle rb = ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources", Locale.getDefault());
                    this.mTaskException = new SixDegreesException(rb.getString("exceptionInTask  pkg"), "exceptionInTask", rb.getString("exceptionInTask"));
                    this.mTaskException.setSeverity(SixDegreesException.kSeverity_Fatal);
                    Hashtable p = new Hashtable();
                    p.put("taskname", this.mTaskName);
                    this.mTaskException.setParamList(p);
                }
            }
            // The flag is set before notifyAll while the monitor is held, so a woken waiter sees
            // it true and leaves its loop.
            this.mTaskComplete = true;
            this.notifyAll();
            return;
        }
    }
    public boolean isTaskComplete()
    {
        return this.mTaskComplete;
    }
    public boolean isTaskStarted()
    {
        // finishTask does not clear the name, so a finished task still counts as started.
        return (this.mTaskName != null);
    }
    public void startTask(String taskName)
    {
        // Resets the completion flag and the exception so the object can be reused for another
        // task.
        this.mTaskName = taskName;
        this.mTaskComplete = false;
        this.mTaskException = null;
    }

    public void waitForTask(int millis)
    throws TaskTimeoutException, TaskNotStartedException, SixDegreesException
    {
        ResourceBundle rb = ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources", Locale.getDefault());

        // This is checked before the name. A task finished without startTask therefore still
        // returns or throws its result here instead of raising TaskNotStartedException.
        if (this.mTaskComplete)
        {
            checkException();
            return;
        }

        // Without a name there is nothing to wait for, so this fails at once instead of waiting
        // out the timeout.
        if (this.mTaskName == null)
        {
            SixDegreesException boom = new TaskNotStartedException(rb.getString("taskNotStarted  pkg"), "taskNotStarted", rb.getString("taskNotStarted"));
            boom.setSeverity(SixDegreesException.kSeverity_Fatal);
            throw boom;
        }

        synchronized (this)
        {
            try
            {
                long end = System.currentTimeMillis() + millis;
                // Example: with millis 500 and a spurious wakeup at 200 ms, left becomes 300. If
                // millis is 0 or less the body never runs, and the guard left > 0 keeps wait(0)
                // from blocking forever.
                for (long left = millis; !this.mTaskComplete && left > 0; left = end - System.currentTimeMillis())
                    this.wait(left);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt status. The code then falls through to the completion
                // check, so an interrupted waiter whose task is unfinished gets the timeout
                // exception.
                Thread.currentThread().interrupt();
            }

            if (this.mTaskComplete == false)
            {
                SixDegreesException boom = new TaskTimeoutException(rb.getString("taskTimedOut  pkg"), "taskTimedOut", rb.getString("taskTimedOut"));
                boom.setSeverity(SixDegreesException.kSeverity_Fatal);
                Hashtable p = new Hashtable();
                p.put("taskname", this.mTaskName);
                boom.setParamList(p);
                throw boom;
            }
            // Reached only once the task is complete; it rethrows the stored failure or returns
            // normally.
            checkException();
        }
    }
}
