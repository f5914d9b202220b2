package com.obnetia.event.test;

import com.obnetia.event.BaseListener;
import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.EventManagerRuntimeException;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.sixdegrees.log.LogConfiguration;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.Category;

/**
 * Tests for the EventManager.
 *
 */
public class TestEventManager extends TestCase
{
    static Category mLog = Category.getInstance( "com.obnetia.event" );

    private EventManager mMgr;
    private BaseListener mBarListener2;
    private BaseListener mBarListener;
    private BaseListener mFooListener;
    private BaseListener mEventLogger;
    private BaseListener mConsumingListener;
    private BaseListener mConsumeTestListener;

    public TestEventManager(String name) {
        super(name);
    }

    static Class testEventManagerClass = null;

    /**
     * Wraps the checked ClassNotFoundException as an Error so callers need no throws clause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Logging is configured before the suite runs, since tests and listeners log through log4j.
     */
    public static void main(String args[]) {
	LogConfiguration.configure();
        TestRunner.run(suite());
    }

    /**
     * Get the event manager
     *
     */
    public void setUp() {
	// All tests share this singleton, so each test removes the listeners it adds.
	try {
	    mMgr = EventManager.getEventManagerSingleton();
	} catch (NoEventManagerException exc) {
            // Without a manager no test can run, so fail at once.
            Assert.fail("No Event Manager");
	}
    }

    /**
     * The suite method is required by junit.textui.TestRunner
     *
     */
    public static Test suite() {

        // The test class is resolved once and reused on later suite() calls.
        if (testEventManagerClass == null)
            testEventManagerClass
                = loadClass("com.obnetia.event.test.TestEventManager");
        return new TestSuite(testEventManagerClass);
    }


    public void tearDown() {
    }

    /**
     * Verify that we pass through an exception when an event gets an exception.
     *
     */
    public void testEventExceptions() {
	boolean caught = false;
	ExceptionListener el = new ExceptionListener();
	ExceptionEvent    ee = new ExceptionEvent(this);

        mMgr.addEventListener(el);

	try {
	    // The listener's exception is expected to reach here as an EventException.
	    mMgr.fireEvent(ee);
	} catch (EventException e) {
	    caught = true;
	}

	// Removed before asserting, so a failed assertion does not leave the listener registered on
	// the shared manager.
	mMgr.removeEventListener(el);

	assertTrue(caught);
    }

    /**
     * Malformed listeners must be rejected at registration, and events
     * must be dispatched to the valid ones.
     *
     */
    public void testEventManager() throws Exception {

	try {
	    mBarListener2 = new BarListener2();
	    mBarListener = new BarListener();
	    mFooListener = new FooListener();
	    mEventLogger = new EventLogger();

	    mMgr.addEventListener(mBarListener2);
	    mMgr.addEventListener(mBarListener);
	    mMgr.addEventListener(mFooListener);
	    mMgr.addEventListener(mEventLogger);
	} catch ( IllegalArgumentException e ) {
	    mLog.info("Exception registering listener ", e );
	    assertTrue("Cannot register event handlers.", false );
	}
        boolean wasThrown = false;
	try {
	    // Set before the call and cleared after it, so it stays true only if registration throws.
	    wasThrown = true;
	    mMgr.addEventListener(new BadEventListener());
	    wasThrown = false;
	} catch ( IllegalArgumentException e ) {
	    mLog.debug("Expected Exception", e );
	}
        assertTrue(wasThrown);

	// BadEventListener2's callback returns a value
	wasThrown = false;
	try {
	    wasThrown = true;
	    mMgr.addEventListener(new BadEventListener2());
	    wasThrown = false;
	} catch (IllegalArgumentException e) {
	    mLog.debug("Expected Exception", e );
	}
        assertTrue(wasThrown);

	// NonPublicListener is not public
	wasThrown = false;
	try {
	    wasThrown = true;
	    mMgr.addEventListener(new NonPublicListener());
	    wasThrown = false;
	} catch (IllegalArgumentException e) {
	    mLog.debug("Expected Exception", e );
	}
        assertTrue(wasThrown);

	// Now test sending events.

	try {
	    mMgr.fireEvent(new FooChildEvent(this));
	} catch (EventException e) {
	}

	try {
	    // BarListener2 throws if it runs before BarListener, so an exception here means the
	    // priority order broke.
	    mMgr.fireEvent(new BarEvent(this));
	} catch (EventException e) {
	    fail("Caught exception throwing Bar event");
	}

	// Remove the listeners
	mMgr.removeEventListener(mBarListener);
	mMgr.removeEventListener(mBarListener2);
	mMgr.removeEventListener(mFooListener);
	mMgr.removeEventListener(mEventLogger);
	mMgr.removeEventListener(mConsumeTestListener);
	mMgr.removeEventListener(mConsumingListener);
    }

    /**
     * Register twice - that should cause an EventManagerRuntimeException
     *
     */
    public void testRegisterTwice() throws Exception {
	FooListener fl = new FooListener();

	try {
	    mMgr.addEventListener(fl);
	} catch (EventManagerRuntimeException e) {
	    fail("unexpected EventManagerException");
	}

	// Adding again without removing is an error
	boolean caught = false;

	try {
	    // A second add of the same instance without a removal in between must throw.
	    mMgr.addEventListener(fl);
	} catch (EventManagerRuntimeException e) {
	    caught = true;
	}

	assertTrue(caught);

	// Add, remove, add, remove
	mMgr.removeEventListener(fl);
	// After removal, the same instance must be accepted again.
	mMgr.addEventListener(fl);
	mMgr.removeEventListener(fl);
    }

    /**
     * Listeners can be added and removed from within an event callback.
     *
     */
    public void testRegisterWhileActive() {
	// RegisterListener adds and removes its RegisteredListener from inside its own callbacks.
	RegisterListener   rl = new RegisterListener();

	TestRegisterEvent tre = new TestRegisterEvent(this);

        mMgr.addEventListener(rl);

	try {
	    mMgr.fireEvent(tre);
	} catch (EventException e) {
	    fail("Exception firing TestRegisterEvent");
	}

	VerifyRegisterEvent vre = new VerifyRegisterEvent(this);

	try {
	    // A set flag proves that the listener added during dispatch is now registered.
	    mMgr.fireEvent(vre);
	} catch (EventException e) {
	    fail("Exception firing VerifyRegisterEvent");
	}

	assertTrue(vre.mHandled);

	//Now test removal from within a callback.
	TestRemoveEvent tre2 = new TestRemoveEvent(this);
	try {
	    mMgr.fireEvent(tre2);
	} catch (EventException e) {
	    fail("Exception firing TestRemoveEvent");
	}
	// Reset so the next fire shows whether the removal made inside a callback took effect.
	vre.mHandled=false;

	//The removed listener must no longer handle the event
	try {
	    mMgr.fireEvent(vre);
	} catch (EventException e) {
	    fail("Exception firing VerifyRegisterEvent");
	}
	assertFalse(vre.mHandled);

	//Remove the RegisterListener
	mMgr.removeEventListener(rl);
    }

    /**
     * Make sure a removed listener no longer receives events.
     */
    public void testRemoveEvent() {
	RemoveListener rl = new RemoveListener();
	RemoveEvent    re = new RemoveEvent(this);

	try {
	    mMgr.addEventListener(rl);
	} catch (EventManagerRuntimeException e) {
	    fail("Cannot register RemoveListener" + e.getMessage());
	}

	// The flag is cleared so that only this fire can set it.
	re.mHandled = false;
	try {
	    mMgr.fireEvent(re);
	} catch (EventException e) {
	    fail("Error firing RemoveEvent");
	}
	assertTrue(re.mHandled);

	//first one should have worked - second one won't because
	// things have been removed
	mMgr.removeEventListener(rl);

	// The same event object is reused, so clear the flag left by the first fire.
	re.mHandled = false;
	try {
	    mMgr.fireEvent(re);
	} catch (EventException e) {
	    fail("Error firing RemoveEvent #2");
	}
	assertFalse(re.mHandled);
    }
}
