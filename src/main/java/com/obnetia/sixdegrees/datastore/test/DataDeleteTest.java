/*
 * Checks that deletion through events removes nouns. A one-time suite setup registers a DataStore
 * and the JDBC storage manager as event listeners and adds a mail message with a sender, a
 * recipient and an attachment. Each test fires QueryDeleteNouns and expects a later GetNoun to
 * return no noun. The fields are static because TestSetup runs setUp once for the suite, while
 * JUnit creates a separate instance for each test method.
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

import org.apache.log4j.Category;

public class DataDeleteTest extends TestCase
{
	static Category mLog = Category.getInstance( "com.obnetia.sixdegrees.datastore.DataDeleteTest" );	
	static Category mTiming = Category.getInstance("timing");
	private static EventManager mEventManager;
	private static DataStore mStore;
	private static JDBCStorageManager mStorageManager;
	// noun data added to the database
	private static MailMessage mMsg;
	private static FileInstance mAttachment;
	private static Person mSender;
	private static Person mRecip;
	
	public DataDeleteTest( String name )
	{
		super( name );
	}

	/**
	 * Fills the static noun fields and fires one AddMailMessage carrying the message, the sender,
	 * a one-element recipient list and a one-element attachment list; a failed event is logged and
	 * becomes a test failure.
	 */
	private static void addMessage()
	{
		mMsg = new MailMessage();
		mMsg.setBodyText("Test Message");
		mMsg.setDate( new Date() );
		mMsg.setDigest("Test Message");
		mMsg.setID("test_msg://DataDeleteTest_AddMessage");
		mMsg.setName("DataDeleteTest_AddMessage");
		mMsg.setSender( "DataDeleteTest_AddMessage Sender" );
		mMsg.setTopic("DataDeleteTest_AddMessage Topic" );
		mMsg.setContainerID( "MsgStore://Test_Container_ID" );
		mAttachment = new FileInstance();
		mAttachment.setID( "test_file://DataDeleteTest_AddMessage Attachment 1" );
		mAttachment.setName("Test Attachment 1");
		mAttachment.setPath( "DataDeleteTest_AddMessage Attachment 1" );
		Vector attachments = new Vector();
		attachments.add(mAttachment);
		mSender = new Person();
		mSender.setName("Test Sender");
		mSender.setID("test_person://DataDeleteTest_AddMessage Sender");
		mSender.setEmailAddress("sender@mail.example");
		mRecip = new Person();
		mRecip.setName("Test Recipient");
		mRecip.setID("test_person://DataDeleteTest_AddMessage Recipient");
		mRecip.setEmailAddress("recipient@mail.example");
		Vector recips = new Vector();
		recips.add(mRecip);
		AddMailMessage addMsgEvent = new AddMailMessage( mMsg, mMsg, mSender, recips, attachments, false);
		try
		{
			mEventManager.fireEvent( addMsgEvent );
		}
		catch (EventException e)
		{
			e.logException("Failed to add mail message");
			// Assert.fail throws AssertionFailedError, which is an Error, so it passes through the
			// Exception catch in setUp and stops the suite setup.
			Assert.fail("Failed to add mail message");
		}
	}
	
	/**
	 * Loads a class by name and rethrows ClassNotFoundException as the unchecked
	 * NoClassDefFoundError, so callers need no throws clause.
	 */
	static Class class$( String className )
    	{
        	try
        	{
            		return Class.forName( className );
        	}
        	catch ( ClassNotFoundException e )
        	{
            		throw new NoClassDefFoundError( e.getMessage() );
        	}
    	}

	/**
	 * Each class$ field caches a Class after its first lookup; the ternary expressions below fill
	 * it on first use and reuse it afterwards.
	 */
	static Class class$com$creo$sixdegrees$nouns$MailMessage;
	static Class class$com$creo$sixdegrees$nouns$Person;

	public static void main( String[] args )
	{
		LogConfiguration.configure();
		TestRunner.run( suite() );
	}
	
	static Class class$com$creo$sixdegrees$datastore$test$DataDeleteTest;
	public static Test suite()
	{
		// TestSuite collects every public void method of this class whose name starts with test,
		// and the TestSetup wrapper runs setUp once before them all and tearDown once after.
		Class testClass = (class$com$creo$sixdegrees$datastore$test$DataDeleteTest != null ? class$com$creo$sixdegrees$datastore$test$DataDeleteTest : (class$com$creo$sixdegrees$datastore$test$DataDeleteTest = class$("com.obnetia.sixdegrees.datastore.test.DataDeleteTest")));
		TestSuite normalSuite = new TestSuite(testClass);
		
		TestSetup suite = new TestSetup( normalSuite )
		{
			/** Typically used to setup DB data. */
			public void setUp()
			{
				try
				{
					// The listeners are registered before addMessage so that its AddMailMessage
					// event reaches both the DataStore and the storage manager.
					mEventManager = EventManager.getEventManagerSingleton();
					mStore = new DataStore();
					mEventManager.addEventListener( mStore );
					mStorageManager = JDBCStorageManager.getJDBCMgrSingleton();
					mEventManager.addEventListener( mStorageManager );
					addMessage();
				}
				catch (Exception e)
				{
					// Any setup exception fails the suite with only this message, and the original
					// exception is not logged.
					Assert.fail("Cannot set up DataDeleteTest");
				}
			}
		
			/** Typically used to delete DB data. */
			public void tearDown()
			{
				// The storage manager is removed from the event manager before it is released, and
				// the DataStore is removed last, reversing the order of registration.
				mEventManager.removeEventListener( mStorageManager );
				mStorageManager.releaseJDBCStorageMgr();
				mEventManager.removeEventListener( mStore );
			}
		};
		return suite;
	}
	
	public void testDeleteMessage()
	{
		try
		{
			// The stored message object itself serves as the delete template.
			QueryDeleteNouns deleteEvent = new QueryDeleteNouns( this );
			deleteEvent.mInTemplateObject = mMsg;
			mEventManager.fireEvent( deleteEvent );
		}
		catch (EventException e)
		{
			e.logException("DataDeleteTest failure");	
			Assert.fail("Cannot delete message, see exception log for details");
		}
		
		// try and get message
		try
		{
			GetNoun getEvent = new GetNoun( this );
			// After the delete, looking the message up by its ID and its type's class name must
			// leave mOutNoun null.
			getEvent.mInNounID = mMsg.getID();
			getEvent.mInNounType = (class$com$creo$sixdegrees$nouns$MailMessage != null ? class$com$creo$sixdegrees$nouns$MailMessage : (class$com$creo$sixdegrees$nouns$MailMessage = class$("com.obnetia.sixdegrees.nouns.MailMessage"))).getName();
			mEventManager.fireEvent( getEvent );
			// shouldn't get message
			Assert.assertNull(getEvent.mOutNoun);
		}
		catch (EventException e)
		{
			e.logException("DataDeleteTest Failure");
			Assert.fail("Error trying to get deleted message, see exception log for details");
		}	
	}
	
	public void testDeletePerson()
	{
		// delete sender
		try
		{
			// One delete event is reused, with its template swapped from the sender to the
			// recipient between the two fires.
			QueryDeleteNouns deleteEvent = new QueryDeleteNouns( this );
			deleteEvent.mInTemplateObject = mSender;
			mEventManager.fireEvent( deleteEvent );
			// delete recip
			deleteEvent.mInTemplateObject = mRecip;
			mEventManager.fireEvent( deleteEvent );
		}
		catch (EventException e)
		{
			e.logException("DataDeleteTest failure");
			Assert.fail("Cannot delete file, see exception log for details");
		}
		
		// try and get sender
		try
		{
			// The same GetNoun event is fired again with the recipient's ID, and its mOutNoun is
			// checked again after that second fire.
			GetNoun getEvent = new GetNoun( this );
			getEvent.mInNounID = mSender.getID();
			getEvent.mInNounType = (class$com$creo$sixdegrees$nouns$Person != null ? class$com$creo$sixdegrees$nouns$Person : (class$com$creo$sixdegrees$nouns$Person = class$("com.obnetia.sixdegrees.nouns.Person"))).getName();
			mEventManager.fireEvent( getEvent );
			// shouldn't get sender
			Assert.assertNull(getEvent.mOutNoun);
			// try to get recip
			getEvent.mInNounID = mRecip.getID();
			getEvent.mInNounType = (class$com$creo$sixdegrees$nouns$Person != null ? class$com$creo$sixdegrees$nouns$Person : (class$com$creo$sixdegrees$nouns$Person = class$("com.obnetia.sixdegrees.nouns.Person"))).getName();
			mEventManager.fireEvent( getEvent );
			// shouldn't get recip
			Assert.assertNull(getEvent.mOutNoun);
		}
		catch (EventException e)
		{
			e.logException("DataDeleteTest Failure");
			Assert.fail("Error trying to get deleted file, see exception log for details");
		}
	}
}
