package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.SixDegreesException;
import com.obnetia.event.AddEvent;
import com.obnetia.event.AddMailMessage;
import com.obnetia.event.EventManager;
import com.obnetia.event.ModifyNoun;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.QueryDeleteNouns;
import com.obnetia.event.QueryNouns;
import com.obnetia.sixdegrees.datastore.DataStore;
import com.obnetia.sixdegrees.datastore.JDBCStorageManager;
import com.obnetia.sixdegrees.log.LogConfiguration;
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

/**
 * Test class for testing DataStore methods for adding and modifying
 * FileInstance and MailMessage nouns. This class is used to
 * check for not finding any errors.
 *
 */
public class ModifyNounTest extends TestCase
{
	// Instance variables for storing singleton instances in order to
	// run tests with production code
	private DataStore				mDataStore = null;
	private JDBCStorageManager		mStorageManager = null;
	private EventManager			mEventManager = null;
	
	// Log4j instance for a specific class
	static Category mLog = Category.getInstance("com.obnetia.sixdegrees.datastore.DataDeleteTest");


	/**
	 * Constructor for this test case. Simply call it's parent.
	 *
	 * @param name  Test case name.
	 */
    public ModifyNounTest(String name)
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
        return new TestSuite(ModifyNounTest.class);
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
            // Assert.fail throws, so setUp stops here and never registers listeners on a null
            // event manager.
            Assert.fail("Cannot get event manager");
        }

		// Instantiate DataStore and JDBCStorageManager singleton,
		// necessary for real database access
		try
		{
			// Both listeners must be on the event manager before a test fires add, modify, query
			// or delete events, since the tests reach the database only through those events.
			mDataStore = new DataStore();
			mEventManager.addEventListener(mDataStore);
			mStorageManager = JDBCStorageManager.getJDBCMgrSingleton();
			mEventManager.addEventListener(mStorageManager);
		}
		catch (SixDegreesException sdEx)
		{
			sdEx.logException("Error instantiating DB classes");
			// JUnit does not call tearDown when setUp fails, so the DataStore already registered
			// with the shared singleton event manager is removed here; otherwise it would stay a
			// listener for later test cases.
			if (mDataStore != null) mEventManager.removeEventListener(mDataStore);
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
		// The event manager is a singleton shared by every test case, so this fixture's listeners
		// are removed before the next setUp adds new ones.
		mDataStore = null;
		mEventManager.removeEventListener(mStorageManager);
		// The storage manager is unregistered before it is released, so no event fired through the
		// shared event manager can reach it after release.
		mStorageManager.releaseJDBCStorageMgr();
	}

	
	/**
	 * Tests adding a new FileInstance object to the database, then
	 * adding it again with force update and checking that the
	 * updated fields were stored.
	 */
	public void testAddFileInstance()
		throws Exception
	{
		String	sTitle = "testTitle99";
		String	sAuthor = "Dana Smith - Dee";
		Long	lSize = new Long(3456543);
		// Every date in these tests is a whole number of seconds (5,000,000 ms is 5,000 s, or 1 h
		// 23 min 20 s after the epoch). Date.equals compares exact milliseconds, so a store that
		// keeps only whole seconds still passes the checks below.
		Date	dtModified = new Date(5000000);
		Date	dtCreation = new Date(8000000);
		Integer	iCreator = new Integer(873);
		Integer	iFileType = new Integer(3781);
		Long	lChecksum = new Long(12345678);
		
		mLog.info("-----------> Started AddFileInstance test");
		
		// Create test nouns
		FileInstance	fileInst = new FileInstance();
		// Each test uses its own noun IDs, and the mail tests use their own person and attachment
		// IDs, so rows from one test do not collide with another's.
		String			sID = "test_file://testFile_5";
		String			sName = "testFile_5";

		// Set the fields to something - don't care since we don't
		// get access to them later
		fileInst.setName(sName);
		fileInst.setID(sID);
		fileInst.setPath(sName);
		

		// Add test objects to DB
		AddEvent	addEvent = new AddEvent(this, fileInst, false);
		// The first add has the force flag false and stores the noun with only name, ID and path
		// set.
		mEventManager.fireEvent(addEvent);
		mLog.info("Added test noun to the database");

		// Update nouns with some test data
		fileInst.setTitle(sTitle);
		fileInst.setAuthor(sAuthor);
		fileInst.setSize(lSize);
		fileInst.setCreationDate(dtCreation);
		fileInst.setLastModified(dtModified);
		fileInst.setCreator(iCreator);
		fileInst.setFileType(iFileType);
		fileInst.setChecksum(lChecksum);
		
		// Modify the nouns with the new test data
		AddEvent	forceEvent = new AddEvent(this, fileInst, true);
		// This uses the same ID as the first add. With the force flag true, the existing row must
		// take the fields set since then, and the assertions below check every one of them.
		mEventManager.fireEvent(forceEvent);
		mLog.info("Added test noun to the database with force update");
		

		// Now do a query to get the objects back
		QueryNouns	queryNouns = new QueryNouns(this);

		// Create template objects
		queryNouns.mInTemplateObject = fileInst;

		// Fire the query event
		mEventManager.fireEvent(queryNouns);

		// Get the results
		Vector		vNounList = queryNouns.mOutNounList;

		// Make sure that we only have one
		Assert.assertTrue("Unexpected number of files found in database",
					   vNounList.size() == 1);

		// The single-result check above also depends on earlier runs having reached their delete
		// step.
		FileInstance	fiResultCopy = (FileInstance)vNounList.get(0);
		
		// Show noun data
		mLog.debug(new StringBuffer("ID: ").append(fiResultCopy.getID())
				   .append(", title: ").append(fiResultCopy.getTitle())
				   .append(", name: ").append(fiResultCopy.getName())
				   .append(", size: ").append(fiResultCopy.getSize())
				   .toString());
		mLog.debug(new StringBuffer("Author: ")
				   .append(fiResultCopy.getAuthor())
				   .append(", creation date: ")
				   .append(fiResultCopy.getCreationDate())
				   .append(", modified date: ")
				   .append(fiResultCopy.getLastModified())
				   .toString());
		mLog.debug(new StringBuffer("Creator: ")
				   .append(fiResultCopy.getCreator())
				   .append(", file type: ").append(fiResultCopy.getFileType())
				   .append(", checksum: ").append(fiResultCopy.getChecksum())
				   .toString());


		// Do a sanity test to see if the data matches
		Assert.assertTrue("File title does not match",
					   sTitle.equals(fiResultCopy.getTitle()));
		Assert.assertTrue("File size does not match",
					   lSize.equals(fiResultCopy.getSize()));
		Assert.assertTrue("File creation date does not match",
					   dtCreation.equals(fiResultCopy.getCreationDate()));
		Assert.assertTrue("File modified date does not match",
					   dtModified.equals(fiResultCopy.getLastModified()));
		Assert.assertTrue("File author does not match",
					   sAuthor.equals(fiResultCopy.getAuthor()));
		Assert.assertTrue("File creator does not match",
					   iCreator.equals(fiResultCopy.getCreator()));
		Assert.assertTrue("File type does not match",
					   iFileType.equals(fiResultCopy.getFileType()));
		Assert.assertTrue("File checksum does not match",
					   lChecksum.equals(fiResultCopy.getChecksum()));
		
		mLog.info("All fields in FileInstance match!");
		
		
		// Since all is well, remove the file from the database
		QueryDeleteNouns	queryDeleteNouns = new QueryDeleteNouns(this);

		// Deletion is reached only when every assertion passed. A failing run leaves this row in
		// the database for the next run. The template is the same object used for the query.
		queryDeleteNouns.mInTemplateObject = fileInst;

		// Fire the delete event
		mEventManager.fireEvent(queryDeleteNouns);
		mLog.info("Deleted noun from the database.");

		
		mLog.info("-----------> AddFileInstance test completed without errors");
	}


	/**
	 * Tests adding a new MailMessage object to the database, then
	 * adding it again with force update and checking that the
	 * updated fields were stored.
	 */
	public void testAddMailMessage()
		throws Exception
	{
		Boolean			bBeenRead = new Boolean(true);
		Date			dtDate = new Date(600000000);
		String			sDigest = "this is a digest text";
		// This sender is a plain string field on the message, separate from the Person passed as
		// sender in the first add.
		String			sSender = "Unknown Sender Person";
		Long			lSize = new Long(987654);
		String			sTopic = "This Email Topic";
		
		mLog.info("-----------> Started AddMailMessage test");
		
		// Create test nouns
		MailMessage		mailMsg = new MailMessage();
		// This ID differs from testModifyMailMessage's, so the two mail tests never share a
		// message row.
		String			sID = "test_mail://testMail2";
		String			sName = "testmail2";

		// Set the fields to something - we don't care since we don't
		// get access to them later
		mailMsg.setName(sName);
		mailMsg.setSubject(sName);
		mailMsg.setTopic(sName);
		mailMsg.setID(sID);
		mailMsg.setContainerID("MsgStore://Test_Container_ID");
		mailMsg.setStatus("test_status");
		
		// Create the message from recipient and sender nouns
		Person		sender = new Person();

		sender.setName("Kevin Bacon Junior");
		sender.setID("test_person://Kevin Bacon Junior");
		sender.setEmailAddress("kevin_bacaon_junior@mail.example");

		Person		recipient = new Person();

		recipient.setName("Dana Smith Junior");
		recipient.setID("test_person://Dana Smith Junior");
		recipient.setEmailAddress("dana_smith_junior@mail.example");

		// Add recripient to a vector
		Vector		vRecipients = new Vector();

		vRecipients.add(recipient);
		
		// Add one attachment
		FileInstance	fileInst = new FileInstance();

		fileInst.setID("test_file://Attachment2");
		fileInst.setName("Test Attachment2");
		fileInst.setPath("Test Attachment2");
		
		Vector		vFileAttachments = new Vector();
		
		vFileAttachments.add(fileInst);
		

		// Add test objects to DB
		AddMailMessage	addEvent = new AddMailMessage(this, mailMsg, sender,
													  vRecipients,
													  vFileAttachments,
													  false);
		mEventManager.fireEvent(addEvent);
		mLog.info("Added test MailMessage to the database");

		// Update nouns with some test data
		MailMessage	modMailMsg = new MailMessage();

		// The replacement repeats the original's ID, name, subject, topic and container ID. It
		// changes the status and adds read flag, date, digest, sender and size, so the status
		// check tells whether the force update was applied.
		modMailMsg.setName(sName);
		modMailMsg.setSubject(sName);
		modMailMsg.setTopic(sName);
		modMailMsg.setID(sID);
		modMailMsg.setContainerID("MsgStore://Test_Container_ID");
		modMailMsg.setBeenRead(bBeenRead);
		modMailMsg.setDate(dtDate);
		modMailMsg.setDigest(sDigest);
		modMailMsg.setSender(sSender);
		modMailMsg.setSize(lSize);
		modMailMsg.setStatus("Test_Status_Mod");
		
		// Modify the nouns with the new test data
		AddMailMessage	forceEvent = new AddMailMessage(this, modMailMsg,
														null, null,
														null, true);
		// Sender, recipients and attachments are null here, so only the message's own fields are
		// resubmitted. The assertions below check only those fields.
		mEventManager.fireEvent(forceEvent);
		mLog.info("Added test MailMessage to the database with ForceUpdate");
		

		// Now do a query to get the objects back
		QueryNouns	queryNouns = new QueryNouns(this);

		// Create template objects
		queryNouns.mInTemplateObject = modMailMsg;

		// Fire the query event
		mEventManager.fireEvent(queryNouns);

		// Get the results
		Vector		vNounList = queryNouns.mOutNounList;

		mLog.info(new StringBuffer("Found messages: ")
				  .append(vNounList.size()).toString());

		// Make sure that we only have one
		Assert.assertTrue("Unexpected number of messages found in the database",
					   vNounList.size() == 1);

		MailMessage		mailMsgResult = (MailMessage)vNounList.get(0);

		// Show noun data
		mLog.debug(new StringBuffer("ID: ").append(mailMsgResult.getID())
				   .append(", name: ").append(mailMsgResult.getName())
				   .append(", size: ").append(mailMsgResult.getSize())
				   .toString());
		mLog.debug(new StringBuffer("BeenRead: ")
				   .append(mailMsgResult.getBeenRead())
				   .append(", date: ").append(mailMsgResult.getDate())
				   .append(", digest: ").append(mailMsgResult.getDigest())
				   .toString());
		mLog.debug(new StringBuffer("Sender: ")
				   .append(mailMsgResult.getSender())
				   .append(", subject: ").append(mailMsgResult.getSubject())
				   .append(", topic: ").append(mailMsgResult.getTopic())
				   .append(", size: ").append(mailMsgResult.getSize())
				   .append(", status:").append(mailMsgResult.getStatus())
				   .toString());

		// Do a sanity test to see if the data matches
		Assert.assertTrue("Email BeenRead flag does not match",
					   mailMsgResult.getBeenRead().equals(bBeenRead));
		Assert.assertTrue("Email date does not match",
					   dtDate.equals(mailMsgResult.getDate()));
		Assert.assertTrue("Email digest does not match",
					   sDigest.equals(mailMsgResult.getDigest()));
		Assert.assertTrue("Email sender does not match",
					   sSender.equals(mailMsgResult.getSender()));
		Assert.assertTrue("Email size does not match",
					   lSize.equals(mailMsgResult.getSize()));
		Assert.assertTrue("Email status does not match",
					   "Test_Status_Mod".equals(mailMsgResult.getStatus()));
		
		mLog.info("All fields in EmailMessage match!");
			
		
		// Since all is well, remove the message from the database
		QueryDeleteNouns	queryDeleteNouns = new QueryDeleteNouns(this);

		// Deletion uses the object read back from the database, not either object built in this
		// test.
		queryDeleteNouns.mInTemplateObject = mailMsgResult;

		// Fire the delete event
		mEventManager.fireEvent(queryDeleteNouns);
		mLog.info("Deleted noun from the database.");
		
		
		mLog.info("-----------> AddMailMessage test completed without errors");
	}


	/**
	 * Tests modifying an existing FileInstance object in the database
	 * and checking that the modified fields were stored.
	 */
	public void testModifyFileInstance()
		throws Exception
	{
		String	sTitle = "testTitle";
		String	sAuthor = "Dana Smith";
		Long	lSize = new Long(123456);
		Date	dtModified = new Date(3000000);
		Date	dtCreation = new Date(2000000);
		Integer	iCreator = new Integer(123);
		Integer	iFileType = new Integer(321);
		Long	lChecksum = new Long(987654321);
		
		mLog.info("-----------> Started ModifyFileInstance test");
		
		// Create test nouns
		FileInstance	fileInst = new FileInstance();
		String			sID = "test_file://testFile";
		String			sName = "testFile";

		// Set the fields to something - don't care since we don't
		// get access to them later
		fileInst.setName(sName);
		fileInst.setID(sID);
		fileInst.setPath(sName);
		

		// Add test objects to DB
		AddEvent	addEvent = new AddEvent(this, fileInst, false);

		mEventManager.fireEvent(addEvent);
		mLog.info("Added test noun to the database");

		
		// Update nouns with some test data
		FileInstance	updInst = new FileInstance();

		// updInst carries no ID, name or path. ModifyNoun receives sID separately, and that ID
		// selects the row to change.
		updInst.setTitle(sTitle);
		updInst.setAuthor(sAuthor);
		updInst.setSize(lSize);
		updInst.setCreationDate(dtCreation);
		updInst.setLastModified(dtModified);
		updInst.setCreator(iCreator);
		updInst.setFileType(iFileType);
		updInst.setChecksum(lChecksum);
		
		// Modify the nouns with the new test data
		ModifyNoun		modNoun = new ModifyNoun(this, sID, updInst);

		// fileInst is not touched by the modify and still holds only name, ID and path. It is the
		// query and delete template below, while the fetched fields must now equal updInst's.
		mEventManager.fireEvent(modNoun);
		mLog.info("Modified test noun in the database");
		

		// Now do a query to get the objects back
		QueryNouns	queryNouns = new QueryNouns(this);

		// Create template objects
		queryNouns.mInTemplateObject = fileInst;

		// Fire the query event
		mEventManager.fireEvent(queryNouns);

		// Get the results
		Vector		vNounList = queryNouns.mOutNounList;

		// Make sure that we only have one
		Assert.assertTrue("Unexpected number of files found in database",
					   vNounList.size() == 1);

		FileInstance	fiResultCopy = (FileInstance)vNounList.get(0);
		
		// Show noun data
		mLog.debug(new StringBuffer("ID: ").append(fiResultCopy.getID())
				   .append(", title: ").append(fiResultCopy.getTitle())
				   .append(", name: ").append(fiResultCopy.getName())
				   .append(", size: ").append(fiResultCopy.getSize())
				   .toString());
		mLog.debug(new StringBuffer("Author: ")
				   .append(fiResultCopy.getAuthor())
				   .append(", creation date: ")
				   .append(fiResultCopy.getCreationDate())
				   .append(", modified date: ")
				   .append(fiResultCopy.getLastModified())
				   .toString());
		mLog.debug(new StringBuffer("Creator: ")
				   .append(fiResultCopy.getCreator())
				   .append(", file type: ").append(fiResultCopy.getFileType())
				   .append(", checksum: ").append(fiResultCopy.getChecksum())
				   .toString());


		// Do a sanity test to see if the data matches
		Assert.assertTrue("File title does not match",
					   sTitle.equals(fiResultCopy.getTitle()));
		Assert.assertTrue("File size does not match",
					   lSize.equals(fiResultCopy.getSize()));
		Assert.assertTrue("File creation date does not match",
					   dtCreation.equals(fiResultCopy.getCreationDate()));
		Assert.assertTrue("File modified date does not match",
					   dtModified.equals(fiResultCopy.getLastModified()));
		Assert.assertTrue("File author does not match",
					   sAuthor.equals(fiResultCopy.getAuthor()));
		Assert.assertTrue("File creator does not match",
					   iCreator.equals(fiResultCopy.getCreator()));
		Assert.assertTrue("File type does not match",
					   iFileType.equals(fiResultCopy.getFileType()));
		Assert.assertTrue("File checksum does not match",
					   lChecksum.equals(fiResultCopy.getChecksum()));
		
		mLog.info("All fields in FileInstance match!");
			
		
		// Since all is well, remove the file from the database
		QueryDeleteNouns	queryDeleteNouns = new QueryDeleteNouns(this);

		queryDeleteNouns.mInTemplateObject = fileInst;

		// Fire the delete event
		mEventManager.fireEvent(queryDeleteNouns);
		mLog.info("Deleted noun from the database.");
		
		
		mLog.info("-----------> ModifyFileInstance test completed without errors");
	}


	/**
	 * Tests modifying an existing MailMessage object in the database
	 * and checking that the modified fields were stored.
	 */
	public void testModifyMailMessage()
		throws Exception
	{
		Boolean			bBeenRead = new Boolean(true);
		Date			dtDate = new Date(900000000);
		String			sDigest = "this is a digest text";
		String			sSender = "Unknown Sender";
		Long			lSize = new Long(654321);
		String			sSubject = "This Email Subject";
		String			sTopic = "This Email Topic";
		
		mLog.info("-----------> Started ModifyMailMessage test");
		
		// Create test nouns
		MailMessage		mailMsg = new MailMessage();
		String			sID = "test_mail://testMail";
		String			sName = "testmail";

		// Set the fields to something - we don't care since we don't
		// get access to them later
		mailMsg.setName(sName);
		mailMsg.setSubject(sName);
		mailMsg.setID(sID);
		mailMsg.setContainerID("MsgStore://Test_Container_ID");
		mailMsg.setStatus("Test_Status_1");
		
		// Create the message from recipient and sender nouns
		Person		sender = new Person();

		sender.setName("Kevin Bacon");
		sender.setID("test_person://Kevin Bacon");
		sender.setEmailAddress("kevin_bacaon@mail.example");

		Person		recipient = new Person();

		recipient.setName("Dana Smith");
		recipient.setID("test_person://Dana Smith");
		recipient.setEmailAddress("dana_smith@mail.example");

		// Add recripient to a vector
		Vector		vRecipients = new Vector();

		vRecipients.add(recipient);
		
		// Add one attachment
		FileInstance	fileInst = new FileInstance();

		fileInst.setID("test_file://Attachment");
		fileInst.setName("Test Attachment");
		fileInst.setPath("Test Attachment");
		
		Vector		vFileAttachments = new Vector();
		
		vFileAttachments.add(fileInst);
		

		// Add test objects to DB
		AddMailMessage	addEvent = new AddMailMessage(this, mailMsg, sender,
													  vRecipients,
													  vFileAttachments,
													  false);
		mEventManager.fireEvent(addEvent);
		mLog.info("Added test MailMessage to the database");

		// Update nouns with some test data
		MailMessage	modMsg = new MailMessage();

		// modMsg has no ID or name. The row to change is chosen by sID in the ModifyNoun event.
		modMsg.setBeenRead(bBeenRead);
		modMsg.setDate(dtDate);
		modMsg.setDigest(sDigest);
		modMsg.setSender(sSender);
		modMsg.setSize(lSize);
		// Subject changes from sName to sSubject, and topic is set where the original had none, so
		// the checks below can tell applied changes from the original values.
		modMsg.setSubject(sSubject);
		modMsg.setTopic(sTopic);
		modMsg.setContainerID("MsgStore://Test_Container_ID");
		modMsg.setStatus("Test_Status_2");
		
		// Modify the nouns with the new test data
		ModifyNoun		modNoun = new ModifyNoun(this, sID, modMsg);

		mEventManager.fireEvent(modNoun);
		mLog.info("Modified test MailMessage in the database");
		

		// Now do a query to get the objects back
		QueryNouns	queryNouns = new QueryNouns(this);

		// Create template objects
		queryNouns.mInTemplateObject = modMsg;

		// Fire the query event
		mEventManager.fireEvent(queryNouns);

		// Get the results
		Vector		vNounList = queryNouns.mOutNounList;

		// Make sure that we only have one
		Assert.assertTrue("Unexpected number of messages found in the database",
					   vNounList.size() == 1);

		// The query template here is modMsg, which has no ID. The single match is then checked
		// field by field against the modified values.
		MailMessage		mailMsgResult = (MailMessage)vNounList.get(0);

		// Show noun data
		mLog.debug(new StringBuffer("ID: ").append(mailMsgResult.getID())
				   .append(", name: ").append(mailMsgResult.getName())
				   .append(", size: ").append(mailMsgResult.getSize())
				   .toString());
		mLog.debug(new StringBuffer("BeenRead: ")
				   .append(mailMsgResult.getBeenRead())
				   .append(", date: ").append(mailMsgResult.getDate())
				   .append(", digest: ").append(mailMsgResult.getDigest())
				   .toString());
		mLog.debug(new StringBuffer("Sender: ")
				   .append(mailMsgResult.getSender())
				   .append(", subject: ").append(mailMsgResult.getSubject())
				   .append(", topic: ").append(mailMsgResult.getTopic())
				   .append(", size: ").append(mailMsgResult.getSize())
				   .append(", status: ").append(mailMsgResult.getStatus())
				   .toString());

		// Do a sanity test to see if the data matches
		Assert.assertTrue("Email BeenRead flag does not match",
					   mailMsgResult.getBeenRead().equals(bBeenRead));
		Assert.assertTrue("Email date does not match",
					   dtDate.equals(mailMsgResult.getDate()));
		Assert.assertTrue("Email digest does not match",
					   sDigest.equals(mailMsgResult.getDigest()));
		Assert.assertTrue("Email sender does not match",
					   sSender.equals(mailMsgResult.getSender()));
		Assert.assertTrue("Email size does not match",
					   lSize.equals(mailMsgResult.getSize()));
		Assert.assertTrue("Email subject does not match",
					   sSubject.equals(mailMsgResult.getSubject()));
		Assert.assertTrue("Email topic does not match",
					   sTopic.equals(mailMsgResult.getTopic()));
		
		mLog.info("All fields in EmailMessage match!");
			
		
		// Since all is well, remove the message from the database
		QueryDeleteNouns	queryDeleteNouns = new QueryDeleteNouns(this);

		// Deletion uses the object read back from the database, so it targets the stored row found
		// by the query.
		queryDeleteNouns.mInTemplateObject = mailMsgResult;

		// Fire the delete event
		mEventManager.fireEvent(queryDeleteNouns);
		mLog.info("Deleted noun from the database.");
		
		
		mLog.info("-----------> ModifyMailMessage test completed without errors");
	}
}
