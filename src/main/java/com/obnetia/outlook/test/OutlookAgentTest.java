/*
 * JUnit 3 test that registers a storage manager and a data store as listeners on the shared event
 * manager. It then fires an IterateNouns event to list the MailMessages and, for each one, fires a
 * GetFullNoun event and checks the filled result. setUp adds the listeners before each test, and
 * tearDown removes them again so repeated tests leave no extra listeners on the singleton. main
 * sets up logging before running the suite.
 */
package com.obnetia.outlook.test;

import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.GetFullNoun;
import com.obnetia.event.IterateNouns;
import com.obnetia.outlook.OutlookAgent;
import com.obnetia.sixdegrees.datastore.DataStore;
import com.obnetia.sixdegrees.datastore.JDBCStorageManager;
import com.obnetia.sixdegrees.log.LogConfiguration;
import com.obnetia.sixdegrees.nouns.MailMessage;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class OutlookAgentTest extends TestCase
{
    EventManager mEventManager = null;
    OutlookAgent mOutlookAgent = null;
    JDBCStorageManager mStorageManager =null;
    DataStore mDatastore = null;
    public OutlookAgentTest(String fName)
    {
        super(fName);
    }
    public static void main(String [] args)
    {
        LogConfiguration.configure();
        TestRunner.run(suite());
        return;
    }
    public void setUp() throws Exception
    {
        mOutlookAgent = new OutlookAgent();
        mStorageManager = JDBCStorageManager.getJDBCMgrSingleton();
        mDatastore = new DataStore();
        mEventManager = EventManager.getEventManagerSingleton();
        // Registered here so the events fired by the test reach both the storage manager and the
        // data store.
        mEventManager.addEventListener(mStorageManager);
        mEventManager.addEventListener(mDatastore);
    }
    public void tearDown()
    {
        mOutlookAgent.deinit();
        // The storage manager is removed from the event manager before it is released, so no event
        // reaches it after release.
        mEventManager.removeEventListener(mStorageManager);
        mStorageManager.releaseJDBCStorageMgr();
        mEventManager.removeEventListener(mDatastore);
    }
    public void testGetFullNoun()
    {
        /* This test iterates through the MailMessages in the Db, then fetches the full message for each one individually */
        long startTime = System.currentTimeMillis();
        // The test is the event source; after fireEvent, mOutNounList holds the nouns of the
        // MailMessage class.
        IterateNouns itMessages = new IterateNouns(this, MailMessage.class);
        try
        {
            mEventManager.fireEvent(itMessages);
        }
        catch(EventException eex)
        {
            eex.logException("Firinng IterateNouns");
            // Logs first, then fails, so a failed iteration stops the test before the list is
            // read.
            Assert.fail("Failed to iterate through messages");
        }
        long endTime = System.currentTimeMillis();
        Assert.assertNotNull(itMessages.mOutNounList);
        // At least one MailMessage must be in the database; an empty store fails here instead of
        // passing with no checks.
        Assert.assertTrue(!itMessages.mOutNounList.isEmpty());
        int messageCount = itMessages.mOutNounList.size();
        for(int i = 0; i < messageCount; i++)
        {
            MailMessage  randomMsg= (MailMessage) itMessages.mOutNounList.elementAt(i);
            MailMessage templateMsg = new MailMessage();
            // Only the ID is copied into a fresh message, so the full data must come from the
            // GetFullNoun event and not from the iterated object.
            templateMsg.setID(randomMsg.getID());
            GetFullNoun gnEvent = new GetFullNoun(this);
            gnEvent.setNounToFill(templateMsg);
            try
            {
                mEventManager.fireEvent(gnEvent);
            }
            catch(EventException ex)
            {
                Assert.fail("Error getting full noun");
            }
            // The cast assumes a MailMessage was left on the event.
            MailMessage fullMessage = (MailMessage) gnEvent.getNounToFill();
            Assert.assertNotNull(fullMessage);
            fullMessage.getBodyText();

        }
    }
    public static Test suite()
    {
        // TestSuite(Class) collects every public test method by reflection.
        return new TestSuite(OutlookAgentTest.class);
    }
}
