/*
 * Checks when an ActiveNounResultSetIsDirty event is raised. The test object is itself registered
 * as an event listener, and it records any dirty event it receives in a flag. Before each test,
 * setUp registers the agent manager, a DataStore, the JDBC storage manager and this object, resets
 * the email agent, and creates a TestAgent. It then adds a base message with one attachment and
 * clears the flag. Each test sets an active noun and fetches its legend data. It then adds a
 * second message linked to that noun by topic, attachment, attachment name or sender, asserts on
 * the flag, and deletes the second message. tearDown deletes the base message and undoes the
 * registrations.
 */
package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.SixDegreesException;
import com.obnetia.agent.AgentManager;
import com.obnetia.event.ActiveNounResultSetIsDirty;
import com.obnetia.event.AddMailMessage;
import com.obnetia.event.BaseListener;
import com.obnetia.event.EndSyncEvent;
import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.GetFullLegendData;
import com.obnetia.event.GetNoun;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.QueryDeleteNouns;
import com.obnetia.event.SetActiveNoun;
import com.obnetia.event.StartSyncEvent;
import com.obnetia.sixdegrees.datastore.DataStore;
import com.obnetia.sixdegrees.datastore.JDBCStorageManager;
import com.obnetia.sixdegrees.datastore.LegendUpdater;
import com.obnetia.sixdegrees.log.LogConfiguration;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.sixdegrees.nouns.MailMessage;
import com.obnetia.sixdegrees.nouns.Person;

import java.util.Date;
import java.util.Vector;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.Category;

public class LegendDirtyTest extends TestCase implements BaseListener {
	/**
	 * Cached class object. It is filled by whichever runs first: mLog's initialiser or suite().
	 */
	static Class classLegendDirtyTest;

	static Category mLog = Category.getInstance(classLegendDirtyTest == null ? (classLegendDirtyTest = loadClass("com.obnetia.sixdegrees.datastore.test.LegendDirtyTest")) : classLegendDirtyTest);

	/**
	 * Set by doEvent and cleared by clearDirtyEvent. The checks compare it only after an event has
	 * been fired synchronously through the event manager.
	 */
	private boolean mGotDirtyEvent = false;
	private DataStore mDataStore = null;
	private JDBCStorageManager mStorageManager = null;
	private EventManager mEventManager = null;
	private TestAgent mAgent = null;

	static final String mTestTopic = "Test Topic";
	static final String mOtherTopic = "Other Topic";

	private MailMessage mMsg = null;
	private FileInstance mAttachment = null;
	private Person mSender = null;
	private Person mRecip = null;
	private BaseNoun mActiveNoun = null;

	public LegendDirtyTest(String s) {
		super(s);
	}

	private void checkDirtyEvent() {
		assertTrue("Dirty Event not received", mGotDirtyEvent);
	}

	private void checkNotDirtyEvent() {
		assertTrue("Dirty Event Received", !mGotDirtyEvent);
	}

	static Class loadClass(String s) {
		try {
		 	return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

	private void clearDirtyEvent() {
		mGotDirtyEvent = false;
	}

	static Class classMailMessage;

	/**
	 * Deletes by template, then looks the message up again by ID and type name. The assertion that
	 * the lookup returns null proves the delete really removed the stored message.
	 */
	private void deleteMailMessage(MailMessage mailmessage) {
		QueryDeleteNouns query = new QueryDeleteNouns(this);
		query.mInTemplateObject = mailmessage;
		try {
			mEventManager.fireEvent(query);
		} catch (EventException ee) {
			ee.logException("Error deleting mail message");
			fail("Cannot delete mail message");
		}

		// Make sure it's ACTUALLY gone!
		GetNoun getNoun = new GetNoun(this);
		getNoun.mInNounID = mailmessage.getID();
		// The type name is the fully qualified name of MailMessage, taken from the cached class
		// object.
		getNoun.mInNounType = (classMailMessage == null ? (classMailMessage = loadClass("com.obnetia.sixdegrees.nouns.MailMessage")) : classMailMessage).getName();
		
		try {
			mEventManager.fireEvent(getNoun);
		} catch (EventException ee) {
			ee.logException("Error finding deleted mail message");
			fail("Exception trying to get deleted mail message");
		}
		assertNull(getNoun.mOutNoun);
	}

	/**
	 * Called for each ActiveNounResultSetIsDirty event delivered to this listener. It only sets
	 * the flag.
	 */
	public void doEvent(ActiveNounResultSetIsDirty activenounresultsetisdirty) {
		setDirtyEvent();
	}

	/**
	 * Fires a GetFullLegendData query for the current active noun and does not inspect its output.
	 * setActiveNoun must run first, otherwise mActiveNoun is null and the final check throws.
	 */
	private void getLegendData() {
		GetFullLegendData getFullLegendData = new GetFullLegendData(this);
		getFullLegendData.setInSourceNoun(mActiveNoun);
		try {
			mEventManager.fireEvent(getFullLegendData);
		} catch (EventException ee) {
			ee.logException("Error Getting legend data");
			fail("Error getting legend data");
		}
		assertNotNull(mActiveNoun.getID());
	}

	/**
	 * Returns the same priority, 0, for every event class.
	 */
	public int getPriority(Class class1) {
		return 0;
	}

	public static void main(String args[]) {
		LogConfiguration.configure();
		TestRunner.run(suite());
	}

	/**
	 * The noun is recorded as active only after the SetActiveNoun event has been fired without an
	 * exception.
	 */
	private void setActiveNoun(BaseNoun basenoun) {
		SetActiveNoun setActiveNoun = new SetActiveNoun(this, basenoun);
		try {
			mEventManager.fireEvent(setActiveNoun);
		} catch (EventException ee) {
			ee.logException("Error setting active noun");
			fail("Cannot set active noun");
		}
		assertNotNull(basenoun.getID());

		mActiveNoun = basenoun;
	}

	private void setDirtyEvent() {
		mGotDirtyEvent = true;
	}

	/**
	 * Runs before every test method, so each test starts from a freshly added base message and a
	 * cleared flag.
	 */
	public void setUp() {
		try {
			mEventManager = EventManager.getEventManagerSingleton();
			AgentManager.addInstanceAsEventListener();

		} catch (NoEventManagerException neme) {
			fail("Cannot get event manager");
		}

		try {
			mDataStore = new DataStore();
			mEventManager.addEventListener(mDataStore);

			mStorageManager = JDBCStorageManager.getJDBCMgrSingleton();
			mEventManager.addEventListener(mStorageManager);
		} catch (SixDegreesException sde) {
			sde.logException("Cannot Instantiate DB classes");
			fail("Cannot instantate DB classes.");
		}
		// This object is registered after the store and storage manager, so it can receive the
		// dirty events they raise.
		mEventManager.addEventListener(this);

		try {
			// Resets the email agent before the TestAgent is created. tearDown resets it again
			// after the agent is deinitialised.
			LegendUpdater.resetEmailAgent();
			mAgent = new TestAgent();
		} catch (NoEventManagerException neme) {
			fail("Cannot get event manager for TestAgent");
		}

		mMsg = new MailMessage();
		mMsg.setBodyText("Test Message");
		mMsg.setDate( new Date());
		mMsg.setDigest("Test Message");
		mMsg.setID("test_msg://test");
		mMsg.setName("Test Message");
		mMsg.setSender("Test Sender");
		mMsg.setTopic("Test Topic");
		mMsg.setContainerID("MsgStore://Test_Container_ID");

		mAttachment = new FileInstance();
		mAttachment.setID("test_file://Test Attachment 1");
		mAttachment.setName("Test Attachment 1");
		mAttachment.setPath("Test Attachment 1");

		Vector attachments = new Vector();
		attachments.add(mAttachment);

		mSender = new Person();
		mSender.setName("Test Sender");
		mSender.setID("test_person://Test Sender");
		mSender.setEmailAddress("president@whitehouse.gov");
		
		mRecip = new Person();
		mRecip.setName("Test Recipient");
		mRecip.setID("test_person://Test Recipient");
		mRecip.setEmailAddress("vicepresident@whitehouse.gov");
		
		Vector recipients = new Vector();
		recipients.add(mRecip);

		// The base message uses "Test Topic" and the attachment "Test Attachment 1". The tests
		// relate their new messages to these values.
		AddMailMessage addmailmessage = new AddMailMessage(this, mMsg, mSender, recipients, attachments, false);
		try {
			mEventManager.fireEvent(addmailmessage);
		} catch (EventException e) {
			e.logException("Failed to add mail message");
			fail("Failed to add mail message");
		}
		// Adding the base message may itself raise a dirty event, so the flag is cleared before
		// any test logic runs.
		clearDirtyEvent();
	}

	public static Test suite() {
		return new TestSuite(classLegendDirtyTest == null ? (classLegendDirtyTest = loadClass("com.obnetia.sixdegrees.datastore.test.LegendDirtyTest")) : classLegendDirtyTest);
	}

	public void tearDown() {
		// Also verifies, through deleteMailMessage, that the base message is gone before the
		// listeners are removed.
		deleteMailMessage(mMsg);

		try {
			// The agent manager returned here is used to unregister the TestAgent. Failures are
			// swallowed so that the rest of the cleanup still runs.
			AgentManager agentmanager = AgentManager.removeInstanceAsEventListener();
			try {
		 		agentmanager.unregister(mAgent);
			} catch (SixDegreesException sde) {}	
		} catch (NoEventManagerException neme) {}
		
		mAgent.deinit();
		LegendUpdater.resetEmailAgent();

		mEventManager.removeEventListener(mDataStore);
		mDataStore = null;

		mEventManager.removeEventListener(mStorageManager);
		mStorageManager.releaseJDBCStorageMgr();

		mEventManager.removeEventListener(this);

		clearDirtyEvent();
	}

	/**
	 * The new message has a different topic from the active message but shares its attachment
	 * object. A dirty event is therefore expected through the shared attachment alone.
	 */
	public void testAddAttachment() throws Exception {
		setActiveNoun(mMsg);
		getLegendData();

		MailMessage msg = new MailMessage();
		msg.setTopic("Other Topic");
		msg.setBodyText("Test case 2: Message in different conversation");
		msg.setID("test_msg://test case 2");
		msg.setName("Test Case 2");
		msg.setSender("George W. Bush");
		msg.setContainerID("MsgStore://Test_Container_ID");

		Vector recipients = new Vector();
		recipients.add(mRecip);

		Vector attachments = new Vector();
		attachments.add(mAttachment);

		AddMailMessage addMsg = new AddMailMessage(this, msg, mSender, recipients, attachments, false);
		mEventManager.fireEvent(addMsg);
		checkDirtyEvent();
		clearDirtyEvent();

		deleteMailMessage(msg);
	}

	/**
	 * Same topic as the active base message and no attachments (null is passed below). A dirty
	 * event is expected through the shared conversation.
	 */
	public void testAddMessageInConversation() throws Exception {
		setActiveNoun(mMsg);
		getLegendData();		

		MailMessage msg = new MailMessage();
		msg.setTopic("Test Topic");
		msg.setBodyText("Test case 1: Message in same conversation");
		msg.setID("test_msg://test case 1");
		msg.setName("Test Case 1");
		msg.setSender("George W. Bush");
		msg.setContainerID("MsgStore://Test_Container_ID");

		Vector recipients = new Vector();
		recipients.add(mRecip);

		AddMailMessage addMsg = new AddMailMessage(this, msg, mSender, recipients, null, false);
	 	try {	
			mEventManager.fireEvent(addMsg);
	 	} catch (SixDegreesException ms) {
	 		ms.logException("Cannot Add mail message.");
			fail("Error adding Mail Message");
	 	}
		checkDirtyEvent();
		clearDirtyEvent();

		deleteMailMessage(msg);
	}

	/**
	 * The flag is cleared after the legend fetch, so only events after StartSyncEvent count.
	 * Adding a related message inside the sync must not raise a dirty event. EndSyncEvent must
	 * then raise one.
	 */
	public void testEmailSync() throws Exception {
		setActiveNoun(mMsg);
		getLegendData();

		clearDirtyEvent();
		StartSyncEvent syncStart = new StartSyncEvent(this);
		mEventManager.fireEvent(syncStart);
		
		MailMessage msg = new MailMessage();
		msg.setTopic("Test Topic");
		msg.setBodyText("Test case 1: Message in same conversation");
		// Reuses the ID from testAddMessageInConversation. This works because each test deletes
		// its extra message before it ends.
		msg.setID("test_msg://test case 1");
		msg.setName("Test Case 1");
		msg.setSender("George W. Bush");
		msg.setContainerID("MsgStore://Test_Container_ID");

		Vector recipients = new Vector();
		recipients.add(mRecip);

		AddMailMessage addMsg = new AddMailMessage(this, msg, mSender, recipients, null, false);
	 	try {	
			mEventManager.fireEvent(addMsg);
	 	} catch (SixDegreesException ms) {
	 		ms.logException("Cannot Add mail message.");
			fail("Error adding Mail Message");
	 	}
		checkNotDirtyEvent();
		EndSyncEvent syncEnd = new EndSyncEvent(this);
		mEventManager.fireEvent(syncEnd);
		checkDirtyEvent();

		deleteMailMessage(msg);
	}

	/**
	 * The sender, not a message, is the active noun here. The new message has another topic and no
	 * attachments, so only the shared sender links it.
	 */
	public void testPersonMessage() throws Exception {
		setActiveNoun(mSender);
		getLegendData();

		MailMessage msg = new MailMessage();
		msg.setTopic("Other Topic");
		msg.setBodyText("Test case 4: From person in focus");
		msg.setID("test_msg://test case 4");
		msg.setName("Test Case 4");
		msg.setSender("George W. Bush");
		msg.setContainerID("MsgStore://Test_Container_ID");

		Vector recipients = new Vector();
		recipients.add(mRecip);

		AddMailMessage addMsg = new AddMailMessage(this, msg, mSender, recipients, null, false);
		mEventManager.fireEvent(addMsg);
		checkDirtyEvent();
		clearDirtyEvent();

		deleteMailMessage(msg);
	}

	public void testSimilarName() throws Exception {
		setActiveNoun(mMsg);
		getLegendData();

		MailMessage msg = new MailMessage();
		msg.setTopic("Other Topic");
		msg.setBodyText("Test case 3: Similar Names");
		msg.setID("test_msg://test case 3");
		msg.setName("Test Case 3");
		msg.setSender("George W. Bush");
		msg.setContainerID("MsgStore://Test_Container_ID");

		Vector recipients = new Vector();
		recipients.add(mRecip);

		// A different file whose ID, name and path differ from the base attachment's only in the
		// final digit. The expected dirty event rests on this name similarity.
		FileInstance similarity = new FileInstance();
		similarity.setID("test_file://Test Attachment 2");
		similarity.setName("Test Attachment 2");
		similarity.setPath("Test Attachment 2");

		Vector attachments = new Vector();
		attachments.add(similarity);

		AddMailMessage addMsg = new AddMailMessage(this, msg, mSender, recipients, attachments, false); 
		mEventManager.fireEvent(addMsg);
		checkDirtyEvent();
		clearDirtyEvent();

		deleteMailMessage(msg);
	}

}
