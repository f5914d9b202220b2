/*
 * JUnit test checking that adding a FileInstance noun through the local brain interface fails when
 * the noun has a path and a name but no ID. setUp gets the local brain interface and event manager
 * singletons, creates a DataStore and takes the JDBC storage manager singleton, and registers both
 * as listeners on the event manager. tearDown releases the storage manager and removes both
 * listeners. JUnit 3 runs setUp, the test method and tearDown in that order for each test.
 */
package com.obnetia.sixdegrees.localbrain.test;

import com.obnetia.SixDegreesException;
import com.obnetia.event.EventManager;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.sixdegrees.datastore.DataStore;
import com.obnetia.sixdegrees.datastore.DataStoreException;
import com.obnetia.sixdegrees.datastore.JDBCStorageManager;
import com.obnetia.sixdegrees.localbrain.LocalBrainInterface;
import com.obnetia.sixdegrees.localbrain.LocalBrainInterfaceException;
import com.obnetia.sixdegrees.log.LogConfiguration;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.FileInstance;

import java.util.Date;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.Category;

public class BadIDTest extends TestCase
{
    //logger
    static Category mLog = Category.getInstance(
        "com.obnetia.sixdegrees.localbrain.test");

    private LocalBrainInterface mLocalBrainInterface;
    private EventManager mEventManager;
    private DataStore mStore = null;
    private JDBCStorageManager mStorageManager = null;
    BaseNoun legendNoun = null;
    BaseNoun mBaseNoun = null;
    BaseNoun result = null;
    Date mDate = new Date();
    String mStrDate = mDate.toString();



    /**
     * Constructor for BadIDTest.
     * @param name
     */
    public BadIDTest(String name)
    {
        super(name);
    }

    /**
     * Logging is configured before the runner starts, so the Category output from setUp and the
     * test has a configuration to use.
     */
    public static void main(String[] args) {
        LogConfiguration.configure();
        TestRunner.run(suite());
    }


    /**
     * @see TestCase#setUp()
     */
    public void setUp()
    {
        // Precondition: the tomcat.home system property must be set, for example with
        // -Dtomcat.home on the JVM command line. It is checked before any singleton is requested.
        assertTrue( "tomcat.home must be defined", System.getProperty( "tomcat.home" ) != null );

        try {
            mLocalBrainInterface = LocalBrainInterface.getLocalBrainInterfaceSingleton();
        }
        catch (LocalBrainInterfaceException e) {
            e.logException("BadIDTest");
            fail("EXCEPTION: LocalbrainInterface Exception getting local brain interface singleton");
        }

        try {
            mEventManager = EventManager.getEventManagerSingleton();
        }
        catch (NoEventManagerException e) {
            e.logException("BadIDTest");
            fail("EXCEPTION: Cannot get event manager singleton");
        }
        try {
            mStore = new DataStore();
            mEventManager.addEventListener(mStore);
		}
		catch (DataStoreException e) {
		    e.logException("BadIDTest");
			fail("Cannot create datastore");
		}

		// create Storage Manager, add it to EventManager
		try {
			mStorageManager = JDBCStorageManager.getJDBCMgrSingleton();
			mEventManager.addEventListener(mStorageManager);
		}
		catch (SixDegreesException e) {
		    e.logException("BadIDTest");
			// The DataStore was already registered on the event manager singleton. It is removed
			// here so a failed setUp does not leave it attached.
			mEventManager.removeEventListener(mStore);
			fail("Cannot create storage manager");
		}

    }

    /**
     * Returns the suite.
     * @return Test
     */
    public static Test suite()
    {
        return new TestSuite(BadIDTest.class);
    }


    /**
     * @see TestCase#tearDown()
     */
    public void tearDown()
    {
		// Undoes setUp: the storage manager taken from getJDBCMgrSingleton is released, then both
		// listeners added in setUp are removed.
		mStorageManager.releaseJDBCStorageMgr();
		mEventManager.removeEventListener(mStore);
		mEventManager.removeEventListener(mStorageManager);

    }

    public void testBadIDTest() {

    	// adding a noun without an ID is expected to throw
		FileInstance fn = new FileInstance();

		try {
			mLog.info("attempting to add a File Instance new noun");

			fn.setPath("D:\\DevTools\\docs\\build.bat");
			fn.setName("build.bat");
						
			// Pass path: addNoun throws and a catch below logs it. If addNoun returns, the fail
			// below runs.
			result = mLocalBrainInterface.addNoun(fn, false);

			// this assert must be last in this test method, a success is a failure
			fail("addNoun succeeded when it should have failed, id was not specified");
		}
		catch (LocalBrainInterfaceException e) {
			// Either of these two exception types counts as a pass. fail() throws an
			// AssertionFailedError, which neither catch clause handles, so a wrong success still
			// reaches JUnit. Any other exception type escapes and is reported as an error.
			mLog.info("As designed: LocalBrainInterfaceException thrown.....");
		}
		catch (SixDegreesException e) {
			mLog.info("As designed: SixDegreesException thrown.....");
		}

    }

}
