/*
 * A JUnit 3 test that wires up the runtime pieces that adding a noun needs, then adds one file
 * noun through the local brain interface. setUp gets the local brain interface and event manager
 * singletons, creates a DataStore and gets the JDBC storage manager singleton, and registers the
 * last two as event listeners. tearDown releases the storage manager and unregisters both
 * listeners. The single test builds a FileInstance, passes it to addNoun, and fails if a checked
 * exception comes back. main configures log4j before running the suite.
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

public class NullPointerTest extends TestCase {


   /**
    * One logger shared by every instance; the category is the test package name.
    */
   static Category mLog = Category.getInstance("com.obnetia.sixdegrees.localbrain.test");

    private LocalBrainInterface mLocalBrainInterface;
    private EventManager mEventManager;
    /**
     * Null until setUp assigns it; tearDown dereferences this field and mStorageManager.
     */
    private DataStore mStore = null;
    private JDBCStorageManager mStorageManager = null;
	
	/*----------------------------------------
	| BaseNoun State
	----------------------------------------*/
	BaseNoun legendNoun = null;
	BaseNoun mBaseNoun = null;
	/**
	 * Receives the noun returned by addNoun; the test only logs success and makes no assertion on
	 * it.
	 */
	BaseNoun result = null;
	/**
	 * Set when the instance is constructed, and TestSuite builds one instance per test method, so
	 * each test sees its own time.
	 */
	Date mDate = new Date();
	String mStrDate = mDate.toString();
	
	/**
	 * Constructor
	 *
	 */
	public NullPointerTest(String name) {
		// The name is the test method JUnit runs on this instance.
		super( name );
    }

    /**
     *  Main
     */
    public static void main(String[] args) {
        // Logging is configured before the suite is built, so log calls made in setUp and the test
        // go to the configured appenders.
        LogConfiguration.configure();
	    TestRunner.run(suite());
    }

    /**
     * Setup
     */
    public void setUp() {
        
        // fail throws, so without tomcat.home none of the setup below runs.
        if(System.getProperty("tomcat.home")==null)
            fail("tomcat.home must be defined");

        try {
            mLocalBrainInterface = LocalBrainInterface.getLocalBrainInterfaceSingleton();
        }
        catch (LocalBrainInterfaceException e) {
            // Each setup failure is logged under the tag "BadIDTest" before the test is failed.
            e.logException("BadIDTest");
            fail("EXCEPTION: LocalbrainInterface Exception getting local brain interface singleton"); 
        }
	    
        // get the event manager
        try {
            mEventManager = EventManager.getEventManagerSingleton();
        }
        catch(NoEventManagerException e) {
            e.logException("BadIDTest");
            fail("EXCEPTION: Cannot get event manager singleton");
        }
            
        // instantiate the datastore
        try {
            // The event manager must already be assigned here, because the new store is registered
            // with it right away.
            mStore = new DataStore();
            mEventManager.addEventListener(mStore);
        }
        catch(DataStoreException e) {
            e.logException("BadIDTest");
            fail("Cannot create datastore");
        }
            
        // instantiate the storage manager
        try {
            // A singleton rather than a new object, so tearDown releases it instead of discarding
            // it.
            mStorageManager = JDBCStorageManager.getJDBCMgrSingleton();
            mEventManager.addEventListener(mStorageManager);
        }
        catch (SixDegreesException e) {
            e.logException("BadIDTest");
            fail("Cannot create storage manager");
        }
    }

    /**
     * Suite
     */
	public static Test suite() {
		// TestSuite collects the public void test* methods by reflection; here that is
		// testNullPointerTest.
		return new TestSuite(NullPointerTest.class);
	}

    /**
     * TearDown
     */
    public void tearDown() {
        // Undoes setUp: the storage manager is released first, then both listeners are removed.
        mStorageManager.releaseJDBCStorageMgr();
        mEventManager.removeEventListener(mStore);
        mEventManager.removeEventListener(mStorageManager);
    }
	
	


    /*----------------------------------------
     *     addNoun Test
     *---------------------------------------*/
    public void testNullPointerTest(){
		
		// The noun gets a fixed ID, a Windows-style path and a name, so repeated runs add the same
		// noun.
		FileInstance  mFileInst = new FileInstance();
	
		try {
			// add file inst to the database
            mLog.info("attempting to add a File Instance new noun");
			mFileInst.setID("1");
			mFileInst.setPath("D:\\DevTools\\docs\\build.bat");
			mFileInst.setName("build.bat");
			// The second argument is passed as false.
			result = mLocalBrainInterface.addNoun(mFileInst,false);
			
            mLog.info("SUCCESS: addNoun(mFileInst) ->> " + mFileInst.getName() );
		} 
		catch ( LocalBrainInterfaceException e ) {
            // Both catch blocks log the same line and fail with the exception's message.
            mLog.error("Failed to add a File Instance Noun.");
			fail( e.getMessage() );
		}
		catch ( SixDegreesException e ) {
            mLog.error("Failed to add a File Instance Noun.");
            fail( e.getMessage() );
		}
		
    }


}
