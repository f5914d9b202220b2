package com.obnetia.semaphore.test;

import com.obnetia.SixDegreesException;
import com.obnetia.semaphore.Semaphore;
import com.obnetia.semaphore.TaskNotStartedException;
import com.obnetia.semaphore.TaskTimeoutException;
import com.obnetia.sixdegrees.log.LogConfiguration;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Unit tests for semaphore.  Extends TestCase
 *
 */
public class TestSemaphore extends TestCase {

    // Semaphore used to test that we can start and finish
    // tasks normally.
    Semaphore        mWaitSemaphore = new Semaphore();
    // Semaphore used to test whether timeout works properly
    // on semaphore.
    Semaphore        mTimeoutSemaphore = new Semaphore();
    // Semaphore to test how exceptions passed in to finishTask() are handled
    // by waitForTask()
    Semaphore        mInitExceptionSemaphore = new Semaphore();
    // Semaphore to test whether waitForTask throws an exception if
    // a task was finished with an exception.
    Semaphore        mCheckExceptionSemaphore = new Semaphore();

    /** 
     * Instantiate a new TestSemaphore instance
     * @param  name The name of this test.  By default this is the name of the
     *              test method that is called to run the test.
     */
    public TestSemaphore(String name) {
        super(name);
    }

    public static void main(String[] args)
    {
        // Logging is configured before the suite runs, so logException calls in the tests have a
        // configured log4j.
        LogConfiguration.configure();
        TestRunner.run(TestSemaphore.suite());
    }

    public static Test suite () { 
        // TestSuite(Class) collects every public void test* method of this class.
        return new TestSuite(TestSemaphore.class); 
    }

    /**
     * Test that waitForTask throws an exception if 
     * finishTask was called with an exception
     */
    public void testCheckInitException() 
    {
        // Start up a new task to check exceptions on
        mCheckExceptionSemaphore.startTask("CheckExceptionThread");
        // The checker thread finishes the task at once with an exception, so the task is already
        // finished before waitForTask is called. This test checks that a recorded exception is
        // still reported after the fact.
        CheckExceptionThread waitThread = new CheckExceptionThread(this);
        // Start that thread
        waitThread.start();

        // The sleep gives the thread time to call finishTask before the wait begins. An
        // interrupted sleep is ignored, and then that ordering is not assured.
        try {
            // Delay just to be sure
            Thread.sleep(1000);
        }
        catch(InterruptedException ie) { }
        
        boolean gotException = false;
        try {
            // A 10 ms timeout only passes because the task was finished during the sleep above.
            mCheckExceptionSemaphore.waitForTask(10);
        }
        catch (TaskTimeoutException tte) {
            // A timeout fails the test outright. Any other SixDegreesException counts as the
            // expected outcome.
            Assert.fail("Timeout Exception");
        }
        catch (SixDegreesException sde) {
            gotException = true;
        }
        Assert.assertTrue(gotException);

    }

    /**
     * Test that waitForTask throws an exception if 
     * not waiting on a task.  
     */
    public void testNotStartedException() throws SixDegreesException
    {
        // startTask is never called on this fresh semaphore, so waitForTask must refuse at once
        // instead of waiting.
        Semaphore tmpSemaphore = new Semaphore();
        try {
            tmpSemaphore.waitForTask(10);
            Assert.fail("Expected a TaskNotStartedException");
        }
        catch (TaskNotStartedException ise) {
            // expected
        }
    }

    /**
     * Test that a timeout exception works for waitForTask()  
     */
    public void testTimeout() 
    {
        mTimeoutSemaphore.startTask("TimeoutThread");
        // TimeoutThread finishes only after 1000 ms, so the 50 ms wait below must expire first.
        // The thread still finishes the task later, after this test has returned.
        TimeoutThread timeoutThread = new TimeoutThread(this);
        timeoutThread.start();
        boolean gotException = false;
        try {
            mTimeoutSemaphore.waitForTask(50);
        }
        catch (TaskTimeoutException tte) {
            gotException = true;
        }
        catch (SixDegreesException sde) {
            sde.logException("Semaphore Unit test - testTimeout failed");
            Assert.fail("testTimeout threw exception");
        }
        Assert.assertTrue(gotException);
    }

    /**
     * Test that waitForTask returns without a timeout when the task
     * is finished within the timeout duration passed to the function.
     */       
    public void testWait() 
    {
        mWaitSemaphore.startTask("WaitThread");
        WaitThread waitThread =new WaitThread(this);
        // WaitThread finishes after 500 ms, inside the 1000 ms wait, which leaves a 500 ms margin.
        waitThread.start();

        try {
            mWaitSemaphore.waitForTask(1000);
        }
        catch (TaskTimeoutException tte) {
            Assert.fail("testWait timed out");
        }
        catch (SixDegreesException sde) {
            sde.logException("TestSemaphore unit test exception");
            Assert.fail("testWait threw exception.");
        }

    }

    /**
     * Check that we throw an exception if we called finishTask with
     * an exception.
     */
    public void testWaitInitException() 
    {        
        mInitExceptionSemaphore.startTask("initExceptionThread");
        InitExceptionThread initExceptionThread =
            new InitExceptionThread(this);
        // The thread finishes with an exception after about 10 ms, well inside the 500 ms wait.
        // waitForTask should therefore throw that exception, not time out.
        initExceptionThread.start();

        boolean gotException = false;
        try {
            mInitExceptionSemaphore.waitForTask(500);
        }
        catch (TaskTimeoutException tte) {
            Assert.fail("Timeout Exception");
        }
        catch (SixDegreesException sde) {
            gotException = true;
        }
        Assert.assertTrue(gotException);

    }

    /**
     * Thread that calls Semaphore.finishTask after 500 ms.  This thread
     * is used to test that we can start a task, wait for the task, and
     * that our thread (waitThread) will wait the correct amount of time.
     */
    static class WaitThread extends Thread {

        /**
         * Each helper thread reaches exactly one semaphore field through its owner test instance.
         */
        private final TestSemaphore owner;

        WaitThread(TestSemaphore owner) {
            this.owner = owner;
        }

        public void run()
        {
            // Sleep a while to be sure
            try {
                // This is half of the 1000 ms that testWait allows.
                Thread.sleep(500);
            } 
            catch(InterruptedException ie) { }
            // Passing null finishes the task without an error, so testWait expects no exception.
            owner.mWaitSemaphore.finishTask(null);
        } 

    }

    /**
     * Thread that calls finishTask after 1000MS.  This
     * is used to test that we timeout on Semaphore.waitForTask().
     */
    static class TimeoutThread extends Thread {
        private final TestSemaphore owner;

        TimeoutThread(TestSemaphore owner) {
            this.owner = owner;
        }

        public void run()
        {
            // Sleep a while to be sure
            try {
                // This is longer than the 50 ms wait in testTimeout, so the wait times out first.
                Thread.sleep(1000);
            } 
            catch(InterruptedException ie) { }
            owner.mTimeoutSemaphore.finishTask(null);
        } 

    }

    /**
     * Thread that calls finishTask with an exception. Used to test
     * if we properly throw an exception in waitForTask when 
     * another thread finishes a task with an exception
     */
    static class InitExceptionThread extends Thread {

        private final TestSemaphore owner;

        InitExceptionThread(TestSemaphore owner) {
            this.owner = owner;
        }

        public void run()
        {
            // Sleep a while to be sure
            try {
                Thread.sleep(10);
            } 
            catch(InterruptedException ie) { }
            SixDegreesException aException =
                new SixDegreesException("Expected Exception", null);
            owner.mInitExceptionSemaphore.finishTask(aException);
        } 

    }

    /**
     * Thread that calls finishTask with an exception. Used to test
     * if we properly throw an exception in waitForTask when 
     * another thread finishes a task with an exception
     */
    static class CheckExceptionThread extends Thread {

        private final TestSemaphore owner;

        CheckExceptionThread(TestSemaphore owner) {
            this.owner = owner;
        }

        public void run()
        {
            // There is no delay here; testCheckInitException's own sleep supplies the ordering.
            SixDegreesException aException =
                new SixDegreesException("Expected Exception");
            owner.mCheckExceptionSemaphore.finishTask(aException);
        } 

    }
    
} /* TestSemaphore */
