/*
 * Checks that deleting a mail message through the datastore also removes its attachments. A
 * TestSetup wrapper registers one DataStore and the JDBC storage manager on the event manager once
 * for the whole suite and keeps them in static fields. The test fires AddMailMessage with two
 * attachments, a sender and one recipient, deletes the message with QueryDeleteNouns, and then
 * expects GetNoun to find neither the message nor either attachment.
 */
package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.event.AddMailMessage;
import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.GetNoun;
import com.obnetia.event.QueryDeleteNouns;
import com.obnetia.sixdegrees.datastore.DataStore;
import com.obnetia.sixdegrees.datastore.JDBCStorageManager;
import com.obnetia.sixdegrees.log.LogConfiguration;
import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.sixdegrees.nouns.MailMessage;
import com.obnetia.sixdegrees.nouns.Person;

import java.util.Date;
import java.util.Vector;

import junit.extensions.TestSetup;
import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * this class tests the datastore agent for deleting attachments from a message
 */
public class DeleteAttachmentTest extends TestCase {

    /**
     * These fields are static because the anonymous TestSetup fills them once, before any test
     * instance runs, and every TestCase instance then reads them.
     */
    static EventManager mEventManager;
    static DataStore mStore;
    static JDBCStorageManager mStorageManager;

    /**
     * Filled by addMessage; the test later uses these objects' IDs to look them up after the
     * delete.
     */
    MailMessage mMsg;
    FileInstance mAttachment;
    FileInstance mAttachment2;
    Person mSender;
    Person mRecip;

    /**
     * Builds the message, two attachments and two people with fixed IDs and fires one
     * AddMailMessage. Because the IDs are fixed, each run works on the same IDs, and the test
     * fails if the event throws.
     */
    private void addMessage()
    {
        mMsg = new MailMessage();
        mMsg.setBodyText("Test Message");
        mMsg.setDate( new Date() );
        mMsg.setDigest("Test Message");
        mMsg.setID("test_msg://DeleteAttachmentTestMessage");
        mMsg.setName("Test Message");
        mMsg.setSender("Test Sender");
        mMsg.setTopic("Test Topic");

        mMsg.setContainerID("MsgStore://Test_Container_ID");


        // create the attachment
        mAttachment = new FileInstance();
        // Each attachment gets its own ID so that each one can be checked separately after the
        // delete.
        mAttachment.setID("test_file://DeleteAttachmentTest Attachment 6");
        mAttachment.setName("Test Attachment 6");
        mAttachment.setPath("DeleteAttachmentTest Attachment 6");

        mAttachment2 = new FileInstance();
        mAttachment2.setID("test_file://DeleteAttachmentTest Attachment 7");
        mAttachment2.setName("Test Attachment 7");
        mAttachment2.setPath("DeleteAttachmentTest Attachment 7");

        Vector attachments = new Vector();
        attachments.add( mAttachment );
        attachments.add( mAttachment2 );
        
        mSender = new Person();
        mSender.setName("Test Sender");
        mSender.setID("test_person://DeleteAttachmentTestSender");
        mSender.setEmailAddress("president@whitehouse.gov");

        mRecip = new Person();
        mRecip.setName("Test Recipient");
        mRecip.setID("test_person://DeleteAttachmentTestRecipient");
        mRecip.setEmailAddress("vicepresident@whitehouse.gov");

        Vector recipients = new Vector();
        recipients.add( mRecip );

        // The message object serves both as the event source and as the message being added.
        AddMailMessage add = new AddMailMessage( mMsg, mMsg, mSender, recipients, attachments, false);
        try {
            mEventManager.fireEvent( add );
        } catch (EventException eve) {
            eve.logException("Failed to add mail message");
            Assert.fail("Failed to add mail message");
        }
    }


    public DeleteAttachmentTest( String name )
    {
        super(name);
    }

    /**
     * helper method to circumvent checked exception
     *
     * @param name a <code>String</code> value
     * @return a <code>Class</code> value
     */
    static Class gClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfex) {
            throw new NoClassDefFoundError(cnfex.getMessage());
        }
    }

	/**
	 * Logging is configured before the suite runs so that the datastore's log calls are handled.
	 */
	public static void main(String[] args) {
		LogConfiguration.configure();
		TestRunner.run(suite());
    }

    static Class class$com$creo$sixdegrees$datastore$test$DeleteAttachmentTest;

    /**
     * Wrapping the suite in TestSetup creates and registers the datastore and storage manager once
     * for all tests, rather than once per test as a plain setUp would.
     */
    public static Test suite() {
        TestSuite suite = new TestSuite(class$com$creo$sixdegrees$datastore$test$DeleteAttachmentTest != null ? class$com$creo$sixdegrees$datastore$test$DeleteAttachmentTest : (class$com$creo$sixdegrees$datastore$test$DeleteAttachmentTest = gClass("com.obnetia.sixdegrees.datastore.test.DeleteAttachmentTest")));

        TestSetup setup = new TestSetup(suite) {

                public void setUp() {
                    try {
                        mEventManager = EventManager.getEventManagerSingleton();
                        mStore = new DataStore();
                        mEventManager.addEventListener( mStore );

                        mStorageManager = JDBCStorageManager.getJDBCMgrSingleton();
                        mEventManager.addEventListener( mStorageManager );
                    } catch(Exception e) {
                        Assert.fail("Cannot set up DeleteAttachmentTest");
                    }
                }

            public void tearDown()
                {
                    // The storage manager is removed as a listener before it is released, so no
                    // event reaches it after release; the store is removed last.
                    mEventManager.removeEventListener(mStorageManager);
                    mStorageManager.releaseJDBCStorageMgr();
                    
                    mEventManager.removeEventListener(mStore);
                }
            };

        return setup;
    }

    static Class class$com$creo$sixdegrees$nouns$MailMessage;
    static Class class$com$creo$sixdegrees$nouns$FileInstance;
	
	/**
	 * Adds a message, deletes it, then runs three lookups in sequence. Each lookup expects
	 * mOutNoun to be null, meaning the noun is no longer found.
	 */
	public void testDeleteAttachments() {
            addMessage();

            QueryDeleteNouns query = null;

            try {
                query = new QueryDeleteNouns( this );
                query.mInTemplateObject = mMsg;  // delete the noun matching the id of the message we added
                mEventManager.fireEvent(query);
            } catch (EventException eve) {
                eve.logException("DataDeleteTest failure");
                Assert.fail("Cannot delete message, see exception log for details");
            }

            try {
                GetNoun getNoun = new GetNoun( this );
                getNoun.mInNounID = mMsg.getID();
                // The noun type is given as the class name string, not as the Class object.
                getNoun.mInNounType = (class$com$creo$sixdegrees$nouns$MailMessage != null ? class$com$creo$sixdegrees$nouns$MailMessage : (class$com$creo$sixdegrees$nouns$MailMessage = gClass("com.obnetia.sixdegrees.nouns.MailMessage"))).getName();
                mEventManager.fireEvent(getNoun);
                Assert.assertNull( getNoun.mOutNoun );
            } catch( EventException eve ) {
                eve.logException("DataDeleteTest Failure");
                Assert.fail("Error trying to get deleted message, see exception log for details");
            }
        
            // try to get the attachment so that it can't be found
            try {
                GetNoun getNoun = new GetNoun( this );
                getNoun.mInNounID = mAttachment.getID();
                // A null result for this FileInstance lookup shows that the attachment was removed
                // along with its message.
                getNoun.mInNounType = (class$com$creo$sixdegrees$nouns$FileInstance != null ? class$com$creo$sixdegrees$nouns$FileInstance : (class$com$creo$sixdegrees$nouns$FileInstance = gClass("com.obnetia.sixdegrees.nouns.FileInstance"))).getName();
                mEventManager.fireEvent(getNoun);
                Assert.assertNull( getNoun.mOutNoun );
            } catch( EventException eve ) {
                eve.logException("DataDeleteTest Failure");
                Assert.fail("Error trying to get deleted attachment, see exception log for details");
            }
        
        // try to get the other attachment so that it can't be found
        try {
            GetNoun getNoun = new GetNoun( this );
            getNoun.mInNounID = mAttachment2.getID();
            // The same check for the second attachment, so removing only one of the two still
            // fails the test.
            getNoun.mInNounType = (class$com$creo$sixdegrees$nouns$FileInstance != null ? class$com$creo$sixdegrees$nouns$FileInstance : (class$com$creo$sixdegrees$nouns$FileInstance = gClass("com.obnetia.sixdegrees.nouns.FileInstance"))).getName();
            mEventManager.fireEvent(getNoun);
            Assert.assertNull( getNoun.mOutNoun );
        } catch( EventException eve ) {
            eve.logException("DataDeleteTest Failure");
            Assert.fail("Error trying to get deleted attachment, see exception log for details");
        }
        
    }

}
