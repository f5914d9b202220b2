/*
 * Runs two agent property requests at once through the event manager against a SlowAgent: the test
 * thread asks for the slow property, which takes 10000 ms, while a helper thread asks for the fast
 * one and must get its answer within 9000 ms. The two threads share mFastPropDone and
 * mFastPropException, guarded by mWaitObject, so the test thread can wait for the helper and then
 * rethrow its failure. The suite wrapper registers AgentManager as an event listener once for the
 * whole run.
 */
package com.obnetia.agent.test;

import com.obnetia.SixDegreesException;
import com.obnetia.agent.Agent;
import com.obnetia.agent.AgentManager;
import com.obnetia.event.EventManager;
import com.obnetia.event.GetAgentProperty;
import com.obnetia.sixdegrees.log.LogConfiguration;

import junit.extensions.TestSetup;
import junit.framework.Assert;
import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Checks that a fast agent property request is not blocked by a slow one.
 */
public class TestAgentManager extends TestCase
{
    /**
     * Static because the suite's static setUp assigns it, and every test instance then reads it.
     */
    private static EventManager mEventManager = null;
    private Agent mSlowAgent = null;
    private boolean mFastPropDone = false;
    /**
     * Set by the helper thread before it raises mFastPropDone, then rethrown on the test thread. A
     * failure thrown only inside the helper thread would not fail the test.
     */
    private AssertionFailedError mFastPropException = null;
    private Object mWaitObject = new Object();
    /**
     * Constructor for TestAgentManager.
     * @param name
     */
    public TestAgentManager(String name)
    {
        super(name);
    }

    /**
     * calls Class.forName(name) in try block that catches ClassNotFoundException
     * and throws a NoClassDefFoundError with the message
     * 
     * @param name the name of the class to be loaded
     * @return the class named by name
     * @throws NoClassDefFoundError if ClassNotFoundException is caught
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException exception)
        {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }

    public static void main(String[] args)
    {
        // load the logging info (attach log service)
        // try/catch is contained in this call
        LogConfiguration.configure();

        TestRunner.run(TestAgentManager.suite());
    }
    
    /**
     * Builds a test suite.
     * @return a Test
     */
    public static Test suite()
    {
        // Loads the Class once and caches it in testAgentManagerClass. TestSuite then finds this
        // class's public test methods by reflection.
        TestSuite suite = new TestSuite(testAgentManagerClass == null ? (testAgentManagerClass = classForName("com.obnetia.agent.test.TestAgentManager")) : testAgentManagerClass);
        // TestSetup runs setUp once before all tests in the suite and tearDown once after them.
        return new TestSetup(suite)
        {
            public void setUp() throws Exception
            {
                AgentManager.addInstanceAsEventListener();
                mEventManager = EventManager.getEventManagerSingleton();
            }

            public void tearDown() throws Exception
            {
                AgentManager.removeInstanceAsEventListener();
            }
        };
    }

    
    public void testConcurrentAccess() throws Exception
    {
        mSlowAgent = new SlowAgent();
        
        FastPropThread fastPropThread = new FastPropThread(this);
        
        // The helper starts before the slow request is fired, so both requests are in progress at
        // the same time.
        fastPropThread.start();
                
        GetAgentProperty getProperty = new GetAgentProperty(this, mSlowAgent.getAgentUrl(), "Slow Property");        
        // The result is read as soon as fireEvent returns, which takes about SlowAgent's 10000 ms
        // sleep.
        mEventManager.fireEvent(getProperty);
        Assert.assertTrue(getProperty.getProperty().equals("got it"));
        
        synchronized(mWaitObject)
        {
            // The flag is checked under the lock before waiting, so a notify the helper already
            // sent is not missed. The 20000 ms timeout limits how long a stuck helper can hang the
            // test.
            if (!mFastPropDone)
            {
                try
                {
                    mWaitObject.wait(20000);
                }
                catch (InterruptedException e) { }
            }
            Assert.assertTrue(mFastPropDone);
        }
        
        if (mFastPropException != null)
        {
            throw mFastPropException;
        }
    }
     
    static class FastPropThread extends Thread
    {
        private final TestAgentManager manager;
        
        FastPropThread(TestAgentManager manager)
        {
            this.manager = manager;
        }
        
        public void run()
        {
            try
            {
                GetAgentProperty getProperty = new GetAgentProperty(this,
                        manager.mSlowAgent.getAgentUrl(), "Fast Property");
                
                try
                {
                    long timeStart = System.currentTimeMillis();
                    mEventManager.fireEvent(getProperty);
                    // 9000 ms is under SlowAgent's 10000 ms sleep, so this passes only if the fast
                    // request is not queued behind the slow one.
                    Assert.assertTrue(System.currentTimeMillis() - timeStart < 9000);
                }
                catch (SixDegreesException sse)
                {
                    sse.logException("TestAgentManager Get Agent Property failure");
                    // Turns the exception into an assertion failure so the catch below hands it to
                    // the test thread.
                    Assert.assertTrue(false);
                }
                Assert.assertTrue(getProperty.getProperty().equals("got it"));
            }
            catch (AssertionFailedError e)
            {
                manager.mFastPropException = e;
            }
            finally
            {
                // Runs in finally so the flag is set even if the helper fails with an exception
                // that is not an assertion failure, and the test thread is woken at once.
                synchronized (manager.mWaitObject)
                {
                    manager.mFastPropDone = true;
                    manager.mWaitObject.notify();
                }
            }
        }
    }

    static Class testAgentManagerClass;
}
