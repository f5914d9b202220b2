/*
 * Checks that, after a mail message with one attachment is added through the event manager, a
 * GetInitialLegendNoun event returns a noun whose ID matches that attachment's ID. The suite is
 * wrapped in a TestSetup that runs once around all the tests. It gets the event manager singleton
 * and registers a DataStore and the JDBCStorageManager singleton as listeners. The static fields
 * carry these objects from the suite setup into each test instance. The test adds the message,
 * fires the query, asserts on the result, and then deletes the message by template.
 */
package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.event.AddMailMessage;
import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.GetInitialLegendNoun;
import com.obnetia.event.QueryDeleteNouns;
import com.obnetia.sixdegrees.datastore.DataStore;
import com.obnetia.sixdegrees.datastore.JDBCStorageManager;
import com.obnetia.sixdegrees.log.LogConfiguration;
import com.obnetia.sixdegrees.nouns.BaseNoun;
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
 * Checks that GetInitialLegendNoun returns the attachment of a newly added mail message.
 */
public class InitialNounTest extends TestCase {

	/* package */ static EventManager mEventManager;
 	/**
 	 * Set once in the suite's setUp and read by every test instance, which is why these are static
 	 * rather than per instance.
 	 */
 	static DataStore mStore;
	static JDBCStorageManager mStorageManager;

	
	/**
	 * Filled by addMessage. deleteMessage later uses mMsg as its delete template, and the test
	 * compares against mAttachment's ID.
	 */
	MailMessage mMsg;
	FileInstance mAttachment;
	FileInstance mAttachment2;
	Person mSender;
	Person mRecip;

	public InitialNounTest(String testName) {
		super(testName);
	}

	/**
	 * Builds one message with one attachment, one sender and one recipient, then adds them all in
	 * a single AddMailMessage event. Any EventException is logged and fails the test.
	 */
	private void addMessage() {
		mMsg = new MailMessage();
		mMsg.setBodyText("Test Message");
		mMsg.setDate( new Date());
		mMsg.setDigest("Test Message");
		mMsg.setID("test_msg://InitialNounTestMessage");
		mMsg.setName("Test Message");
		mMsg.setSender("Test Sender");
		mMsg.setTopic("Yabba Dabba Test Topic");
		mMsg.setContainerID("MsgStore://Test_Container_ID");

		mAttachment = new FileInstance();
		mAttachment.setID("test_file://InitialNounTest Attachment 6");
		mAttachment.setName("Test Attachment 6");
		mAttachment.setPath("InitialNounTest Attachment 6");

		Vector attachments = new Vector();
		attachments.add(mAttachment);

		mSender = new Person();
		mSender.setName("Test Sender");
		mSender.setID("test_person://InitialNounTestSender");
		mSender.setEmailAddress("president@whitehouse.gov");

		mRecip = new Person();
		mRecip.setName("Test Recipient");
		mRecip.setID("test_person://InitialNounTestRecipient");
		mRecip.setEmailAddress("vicepresident@whitehouse.gov");
		
		Vector recipients = new Vector();
		recipients.add(mRecip);
		
		// mMsg is passed both as the event's first argument and as the message to add.
		AddMailMessage addMsgEvent = new AddMailMessage(mMsg, mMsg, mSender, recipients, attachments, false);
		try {
			mEventManager.fireEvent(addMsgEvent);
		} catch (EventException e) {
			e.logException("Failed to add mail message");
			fail("Failed to add mail message");
		}
	}
	
	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the call
	 * can sit inside the conditional expression in suite() without a try block.
	 */
	static Class loadClass(String s) {
		try {
 			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

	/**
	 * Deletes whatever matches mMsg used as a template. It must run after addMessage, because
	 * otherwise mMsg is null.
	 */
	private void deleteMessage() {
	 	try {
			QueryDeleteNouns query = new QueryDeleteNouns(this);
			query.mInTemplateObject = mMsg;
				
			mEventManager.fireEvent(query);
	 	} catch (EventException ee) {
			ee.logException("DataDeleteTest failure");
			fail("Cannot delete message, see exception log for details");
	 	}
	}

	public static void main(String args[]) {
		LogConfiguration.configure();

		TestRunner.run(suite());
	}

	static Class classInitialNounTest;

	public static Test suite() {
		// Loads the class object on first use and caches it in classInitialNounTest. The suite
		// then holds every public test method of this class.
		TestSuite testsuite = new TestSuite(classInitialNounTest == null ? (classInitialNounTest = loadClass("com.obnetia.sixdegrees.datastore.test.InitialNounTest")) : classInitialNounTest);
		// TestSetup runs these setUp and tearDown methods once for the whole suite, not once per
		// test method.
		return new TestSetup(testsuite) {

			public void setUp() {

				try {
					mEventManager = EventManager.getEventManagerSingleton();

					mStore = new DataStore();
					mEventManager.addEventListener(mStore);
		
					mStorageManager = JDBCStorageManager.getJDBCMgrSingleton();
					mEventManager.addEventListener(mStorageManager);

				} catch (Exception e) {
					fail("Cannot set up InitialNounTest");
				}
			}
				
			public void tearDown() {
				// Removes the storage manager before releasing it, then removes the DataStore: the
				// reverse of the order they were registered in.
				mEventManager.removeEventListener(mStorageManager);
				mStorageManager.releaseJDBCStorageMgr();
				mEventManager.removeEventListener(mStore);
			}
		};
	}
	
	public void testInitialNoun() {
		addMessage();
		GetInitialLegendNoun event = new GetInitialLegendNoun(this);
		try {
			// An exception here is only logged. If no legend noun was set, the null check below
			// fails the test.
			mEventManager.fireEvent(event);
		}
		catch (EventException e) {
			e.logException("Exception getting initial legend noun");
		}
		BaseNoun initialNoun = event.getLegendNoun();
		assertTrue(initialNoun != null);
		// Passes only if the initial legend noun is the attachment added above, matched by ID
		// rather than by object identity.
		assertTrue(initialNoun.getID().equals(mAttachment.getID()));

		deleteMessage();
	}

}
