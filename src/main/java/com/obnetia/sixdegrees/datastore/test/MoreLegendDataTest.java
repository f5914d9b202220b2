package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.SixDegreesException;
import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.GetFullLegendData;
import com.obnetia.event.MoreLegendData;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.SetActiveNoun;
import com.obnetia.sixdegrees.datastore.DataStore;
import com.obnetia.sixdegrees.datastore.JDBCStorageManager;
import com.obnetia.sixdegrees.log.LogConfiguration;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.Person;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Test class for fetching paged full legend data through the
 * MoreLegendData event.
 *
 */
public class MoreLegendDataTest extends TestCase
{
	// Instance variables for storing singleton instances in order to
	// run tests with production code
	private DataStore				mDataStore = null;
	private JDBCStorageManager		mStorageManager = null;
	private EventManager			mEventManager = null;


	/**
	 * Constructor for this test case. Simply call it's parent.
	 *
	 * @param name  Test case name.
	 */
    public MoreLegendDataTest(String name)
    {
        super(name);
    }


    /**
     * Main entry point for this test case.
     *
     * @param args  Array of strings containing command line arguments.
     */
    public static void main(String[] args)
    {
    	// Initialize Log4j logging system
    	LogConfiguration.configure();
    	
        TestRunner.run(suite());
    }


    /**
     * Returns test suite to run.
     *
     * @return  Test suite.
     */
    public static Test suite() 
    {
        return new TestSuite(MoreLegendDataTest.class);
    }
        

    /**
     * Sets up test case (test fixture). This consists of creating a
     * DataStore and a JDBCStorageManager classes, both of which are
     * used for database communication.
     */
    public void setUp()
    {
        // Get our EventManager singleton
        try
        {
            mEventManager = EventManager.getEventManagerSingleton();
        }
        catch (NoEventManagerException nemEx)
        {
            Assert.fail("Cannot get event manager");
        }

		// Instantiate DataStore and JDBCStorageManager singleton,
		// necessary for real database access
		try
		{
			mDataStore = new DataStore();
			mEventManager.addEventListener(mDataStore);
			mStorageManager = JDBCStorageManager.getJDBCMgrSingleton();
			mEventManager.addEventListener(mStorageManager);
		}
		catch (SixDegreesException sdEx)
		{
			sdEx.logException("Error Instantiating DB classes.");
			Assert.fail("Cannot instantate DB classes.");
		}	
    }


	/**
	 * Tears down test case (test fixture). Used to reset database
	 * access classes.
	 */
	public void tearDown()
	{
		// Remove JDBCStorageManager and DataStore from EventManager
		mEventManager.removeEventListener(mDataStore);
		mDataStore = null;
		mEventManager.removeEventListener(mStorageManager);
		// The storage manager is unregistered before release, so no event reaches it once
		// released.
		mStorageManager.releaseJDBCStorageMgr();
	}
	
	

	/**
	 * Tests fetching additional data for paged full legend view.
	 */
	public void testMoreLegendData()
		throws Exception
	{
		// Set active noun
		BaseNoun	bnActive = new Person();

		// The active noun is identified only by name, with no ID set, and the same object is the
		// legend's source noun.
		bnActive.setName("Chris Sample");

		SetActiveNoun	setActive = new SetActiveNoun(this, bnActive);
		mEventManager.fireEvent(setActive);
		
		// Get legend data
		GetFullLegendData	legendEvent = new GetFullLegendData(this);

		legendEvent.setInSourceNoun(bnActive);
		mEventManager.fireEvent(legendEvent);

		// Is there more data
		String	sMoreDataID = legendEvent.getOutFullLegendData()
							   .getHasMoreData();
		
		// The first page must report more data, so a legend that fits on one page fails here. An
		// empty ID means no further pages.
		Assert.assertTrue(sMoreDataID.length() > 0);

		// Fire events while there is more data
		while (sMoreDataID.length() > 0)
		{
			// Each request carries the ID returned by the previous page. The loop ends only when a
			// page returns an empty ID.
			MoreLegendData	moreData = new MoreLegendData(this, sMoreDataID);
			mEventManager.fireEvent(moreData);

			sMoreDataID = moreData.getOutFullLegendData().getHasMoreData();
		}

		// Fire event again, and expect exception
		MoreLegendData	moreData = new MoreLegendData(this, sMoreDataID);

		// sMoreDataID is empty here, and a request with it must raise EventException. The
		// assertion fails if the event returns normally.
		boolean		bExceptionThrown = false;

		try
		{
			mEventManager.fireEvent(moreData);
		}
		catch (EventException eEx)
		{
			// Expected exception - ignore
			bExceptionThrown = true;
		}
		Assert.assertTrue(bExceptionThrown);
	}
}
