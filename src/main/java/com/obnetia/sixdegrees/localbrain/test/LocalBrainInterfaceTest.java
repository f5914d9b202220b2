/*
 * End-to-end test of LocalBrainInterface against a datastore built for the test. setUp gets the
 * interface and event manager singletons, builds the datastore through a DataStoreTest helper and
 * fires a TrollEvent. tearDown hands cleanup back to that helper. testLocalBrain runs these steps
 * in order: set an active noun by name and read it back through a GetActiveNoun event; fetch the
 * full legend data and rebuild every noun in it; add a Person with an ID and find it again by ID
 * alone; add a FileInstance and read its properties back one at a time. Each step relies on the
 * same fixture, and the first failed check ends the test.
 */
package com.obnetia.sixdegrees.localbrain.test;

import com.obnetia.SixDegreesException;
import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.GetActiveNoun;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.TrollEvent;
import com.obnetia.sixdegrees.datastore.test.DataStoreTest;
import com.obnetia.sixdegrees.localbrain.LocalBrainInterface;
import com.obnetia.sixdegrees.localbrain.LocalBrainInterfaceException;
import com.obnetia.sixdegrees.log.LogConfiguration;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.sixdegrees.nouns.NounException;
import com.obnetia.sixdegrees.nouns.NounFactory;
import com.obnetia.sixdegrees.nouns.Person;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.Category;

/**
 * LocalBrainInterface Unit Test
 * 
 * Verifies methods in LocalBrainInterface are operating normally
 * 
 */
public class LocalBrainInterfaceTest extends TestCase
{
    // logger
    static Category mLog                   = Category.getInstance(
       "com.obnetia.sixdegrees.localbrain.test");
    
    private LocalBrainInterface mLocalBrainInterface;
    private EventManager        mEventManager;
    /**
     * Helper fixture. Its setUp and tearDown are called by hand here, not by JUnit, and they must
     * stay paired.
     */
    private DataStoreTest       mDataStoreTest;
	
    /**
     * The active noun is set using only this name, and the name read back is compared with the
     * same constant.
     */
    private static final String mTestNounFileName = "UserPersonas.doc";

	
    /**
     * Constructor for LocalBrainInterfaceTest.
     * @param name
     */
    public LocalBrainInterfaceTest(String name)
    {
        super(name);
    }

    public static void main(String[] args) {
        LogConfiguration.configure();
        TestRunner.run(suite());
    }


    /**
     * @see TestCase#setUp()
     */
    public void setUp() {
        try {
            mLocalBrainInterface = LocalBrainInterface.getLocalBrainInterfaceSingleton();
        }
        catch (LocalBrainInterfaceException e) {
        	mLog.error("LocalbrainInterface Exception getting local brain interface singleton", e);
            fail("Cannot get local brain interface singleton");
        }
        
        try {
            mEventManager = EventManager.getEventManagerSingleton();
        }
        catch (NoEventManagerException e) {
            fail("Cannot get event manager singleton");
        }
		
		mLog.info("Building Datastore");
		mDataStoreTest = new DataStoreTest("tempDataStoreTest");
		// The helper's setUp must run before the TrollEvent below is fired, so the event is
		// dispatched with the datastore already built.
		mDataStoreTest.setUp();
		
		try {
		    // Any EventException from dispatch fails setUp, so the test method never runs on a
		    // half-built fixture.
		    mEventManager.fireEvent(new TrollEvent(this));
		} catch(EventException e) {
		    e.logException( "Error trolling" );
		    fail("Error trolling");
		}

		mLog.info("Datastore Built");
		
    }

    /**
     * Returns the suite.
     * @return Test
     */
    public static Test suite()
    {
        return new TestSuite(LocalBrainInterfaceTest.class);
    }


    /**
     * @see TestCase#tearDown()
     */
    public void tearDown() {
        mDataStoreTest.tearDown();
    }

    public void testLocalBrain() {

        // mTestNounFileName filename
        BaseNoun newNoun = new FileInstance();
        newNoun.setName( mTestNounFileName );

        BaseNoun result = null;
        
        // activate test noun and verify the correct one got set (or fail)
        try {
            mLog.info("attempting to set active noun for file " + mTestNounFileName);
            // The noun passed in carries only a name, with no ID. The returned value is not
            // checked; the GetActiveNoun event below is used for that.
            result = mLocalBrainInterface.setActiveNoun( newNoun );
        }
        catch (SixDegreesException e) {
            fail("Failed to set active noun");
        }
        
        GetActiveNoun getActiveNoun = new GetActiveNoun( this );
        try {
            // The answer comes back in the event's public mOutActiveNoun field. It is read right
            // after fireEvent returns, so it must be filled in during dispatch.
            mEventManager.fireEvent( getActiveNoun );
        }
        catch (EventException e) {
            e.logException( "Error setting active noun" );
            fail("Active noun not set correctly (get active noun event failed)");
        }
        BaseNoun mOutActiveNoun = getActiveNoun.mOutActiveNoun;
        
        // fail() throws, so each check guards the dereference in the next one: null noun first,
        // then null name, then a name mismatch.
        if( mOutActiveNoun == null ) {
            fail("Active noun not set correctly (legendNoun is null)");
        }
        if( mOutActiveNoun.getName() == null ) {
            fail("Active noun not set correctly (name is null)");
        }
        if( !mOutActiveNoun.getName().equals( mTestNounFileName ) ) {
            fail("Active noun not set correctly (names do not match)");
        }
        mLog.info("Active noun set, name: " + mOutActiveNoun.getName() + ", id: " + mOutActiveNoun.getID());

        
        // get full legend data for test noun and check results (or fail)
        Hashtable fullLegendData = null;
        try {
            mLog.info("attempting to get full legent data");
            // The returned Hashtable is keyed by strings. The code below expects these entries:
            // ActiveNoun (a Hashtable), three Doubles (MessageSignalBar, FileSignalBar,
            // PeopleSignalBar), and three Vectors of Hashtables (Messages, Files, People).
            fullLegendData = mLocalBrainInterface.getFullLegendData();
         }
        catch (SixDegreesException e) {
            mLog.info("exception: " + e.getMessage());
            fail("Failed to get full legend data");
        }
        if (fullLegendData == null) {
            fail("Failed to get full legend data (null value returned)");
        }
        // A value of a different type under any of these keys throws ClassCastException. JUnit
        // reports that as an error rather than an assertion failure.
        Hashtable legendData = (Hashtable) fullLegendData.get("ActiveNoun");
        if (legendData == null) {
            fail("Failed to get full legend data (active noun is null)");
        }
        try {
            // Rebuilding the noun only proves the Hashtable can be turned back into a noun; result
            // is overwritten later.
            result = NounFactory.fromHashtable( legendData );
        }
		catch( NounException e ) {
            fail("Failed to get full legend data (Cannot reconstitute active noun)");
		}
        Double legendMessageSignalBar = (Double) fullLegendData.get("MessageSignalBar");
        if (legendMessageSignalBar == null) {
            fail("Failed to get full legend data (Message Singal Bar is null)");
        }
        Double legendFileSignalBar = (Double) fullLegendData.get("FileSignalBar");
        if (legendFileSignalBar == null) {
            fail("Failed to get full legend data (File Singal Bar is null)");
        }
        Double legendPeopleSignalBar = (Double) fullLegendData.get("PeopleSignalBar");
        if (legendPeopleSignalBar == null) {
            fail("Failed to get full legend data (People Singal Bar is null)");
        }

        Hashtable h;
        Vector v = (Vector) fullLegendData.get("Messages");
        if (v == null) {
            fail("Failed to get full legend data (Messages is null)");
        }
		// An empty Vector passes, because the loop body never runs. Only rebuildability is
		// checked, not count or content.
		Iterator it = v.iterator();
        mLog.info("attempting to iterate over " + v.size() + " message(s)");
        while (it.hasNext()) {
            h = (Hashtable) it.next();
            try {
				result = NounFactory.fromHashtable( h );
			}
			catch( NounException e ) {
			    fail("Failed to get full legend data (Cannot reconstitute message noun)");
			}
        }

        v = (Vector) fullLegendData.get("Files");
        if (v == null) {
            fail("Failed to get full legend data (Files is null)");
        }
		it = v.iterator();
        mLog.info("attempting to iterate over " + v.size() + " file(s)");
        while (it.hasNext()) {
            h = (Hashtable) it.next();
            try {
				result = NounFactory.fromHashtable( h );
			}
			catch( NounException e ) {
			    fail("Failed to get full legend data (Cannot reconstitute file noun)");
			}
        }

        v = (Vector) fullLegendData.get("People");
        if (v == null) {
            fail("Failed to get full legend data (People is null)");
        }
		it = v.iterator();
        mLog.info("attempting to iterate over " + v.size() + " people/person");
        while (it.hasNext()) {
            h = (Hashtable) it.next();
            try {
				result = NounFactory.fromHashtable( h );
			}
			catch( NounException e ) {
			    fail("Failed to get full legend data (Cannot reconstitute person noun)");
			}
        }
 
        Person person = null;
		// add a person from scratch
		try {
			mLog.info("attempting to add a new person noun");
			person = new Person();
			person.setName("LocalBrainInterfaceTestPerson");
			// An ID is set explicitly; BadIDTest expects addNoun to throw when the ID is missing.
			person.setID("com.obnetia.sixdegrees.localbrain.test.testurl");
			person.setEmailAddress("SMTP:test@vendor.example");
			// The noun returned by addNoun is kept in result, and its ID drives the lookup below.
			result = mLocalBrainInterface.addNoun(person, false);
		}
		catch (LocalBrainInterfaceException e) {
            mLog.info("Failed to add new person noun, exception: " + e.getMessage());
            e.printStackTrace();
            fail("Failed to add a new person noun");
		}
		catch (SixDegreesException e) {
            mLog.info("Failed to add new person noun, exception: " + e.getMessage());
            e.printStackTrace();
            fail("Failed to add a new person noun");
		}
 
        // try to find the person added above by ID only
        String personName = new String("LocalBrainInterfaceTestPerson");
		try {
			mLog.info("attempting to find partially defined noun");
			// The probe carries only the ID, so a matching name in the result shows findNoun
			// filled in the rest from the store.
			BaseNoun partialPerson = new Person();
			partialPerson.setID(result.getID());
			result = mLocalBrainInterface.findNoun(partialPerson);
		}
		catch (LocalBrainInterfaceException e) {
		    fail("Failed to find partially defined noun");
		}
		catch (SixDegreesException e) {
		    fail("Failed to find partially defined noun");
		}
        if (result == null) {
            fail("Failed to find partially defined noun (result is null)");
        }
        if ( (result.getName() == null) || (!result.getName().equals(personName)) ) {
            fail("Failed to find partially defined noun (result name does not match passed in name)");
        }
        if (result.getID() == null) {
            fail("Failed to find partially defined noun (result ID is null)");
        }
        mLog.info("found partially defined noun, name: " + result.getName() + ", id: " + result.getID());

        FileInstance origFile = null;
        FileInstance resultFile = null;
		// add a file from scratch
		try {
			mLog.info("attempting to add a new file instance noun");
			origFile = new FileInstance();
			origFile.setName("LocalBrainInterfaceTestFileInstance");
			origFile.setID("com.obnetia.sixdegrees.localbrain.test.testfileurl");
			origFile.setPath("Test Path");
			// The later checks compare against resultFile, the noun returned by addNoun, not
			// origFile. The stored values need to match what addNoun returned, not what was passed
			// in.
			origFile.setLastModified( Calendar.getInstance().getTime() );
			// Size is a Long (111) and Creator an Integer (222). getNounProperty must return the
			// same wrapper types, because the checks below test for Long and Integer.
			origFile.setSize( new Long(111) );
			origFile.setTitle("Test Title");
			origFile.setAuthor("Test Author");
			origFile.setCreator( new Integer( 222 ) );
			BaseNoun baseNounResult = mLocalBrainInterface.addNoun(origFile, false);
			// A null return also fails here, because instanceof is false for null.
			if( baseNounResult instanceof FileInstance ) {
				resultFile = (FileInstance) baseNounResult;
			}
			else {
			    fail("Result returned from addNoun doesn't match expected type");
			}
		}
		catch (LocalBrainInterfaceException e) {
            mLog.info("Failed to add new file instance noun, exception: " + e.getMessage());
            e.printStackTrace();
            fail("Failed to add a new file instance noun");
		}
		catch (SixDegreesException e) {
            mLog.info("Failed to add new file instance noun, exception: " + e.getMessage());
            e.printStackTrace();
            fail("Failed to add a new file instance noun");
		}

		// Normally both are non-null at this point, since any earlier failure has already thrown.
		// The else branch covers anything that gets past the block above.
		if( origFile != null && resultFile != null ) {
		    try {
				mLog.info("attempting to get noun properties individually");
				BaseNoun genericFile = new FileInstance();
				// The lookup noun has only the ID. Each property is fetched by the ID plus a
				// property name string.
				genericFile.setID( origFile.getID() );
				Object deserializedProperty = mLocalBrainInterface.getNounProperty(
				    genericFile, "LastModified");
				if( deserializedProperty == null || !(deserializedProperty instanceof Date) ) {
	                fail("Failed to retrieve last modification property");
				}
				if( !( ((Date)deserializedProperty).equals( resultFile.getLastModified() ) ) ) {
	                fail("Retrieved property (" + deserializedProperty.toString() +
	                	") doesn't match original (" +
						resultFile.getLastModified().toString() + ")");
				}
				deserializedProperty = mLocalBrainInterface.getNounProperty(
				    genericFile, "Path");
				if( deserializedProperty == null || !(deserializedProperty instanceof String) ) {
	                fail("Failed to retrieve path property");
				}
				if( !( ((String)deserializedProperty).equals( resultFile.getPath() ) ) ) {
	                fail("Retrieved property (" + deserializedProperty.toString() +
	                	") doesn't match original (" +
						resultFile.getPath().toString() + ")");
				}
				deserializedProperty = mLocalBrainInterface.getNounProperty(
				    genericFile, "Size");
				if( deserializedProperty == null || !(deserializedProperty instanceof Long) ) {
	                fail("Failed to retrieve size property");
				}
				if( !( ((Long)deserializedProperty).equals( resultFile.getSize() ) ) ) {
	                fail("Retrieved property (" + deserializedProperty.toString() +
	                	") doesn't match original (" +
						resultFile.getSize().toString() + ")");
				}
				deserializedProperty = mLocalBrainInterface.getNounProperty(
				    genericFile, "Creator");
				if( deserializedProperty == null || !(deserializedProperty instanceof Integer) ) {
	                fail("Failed to retrieve creator property");
				}
				if( !( ((Integer)deserializedProperty).equals( resultFile.getCreator() ) ) ) {
	                fail("Retrieved property (" + deserializedProperty.toString() +
	                	") doesn't match original (" +
						resultFile.getCreator().toString() + ")");
				}
				// Online was never set on origFile, so the expected result is null, not an
				// exception.
				deserializedProperty = mLocalBrainInterface.getNounProperty(
				    genericFile, "Online");
				if( deserializedProperty != null ) {
				    fail("Unexpected property found (" + deserializedProperty.toString() + ")");
				}
				// An ID never added must make getNounProperty throw NounException. The inner catch
				// takes only that type, so the fail() just after the call still reaches JUnit.
				genericFile.setID( "LocalBrainInterfaceTestUnknownID" );
				try {
					deserializedProperty = mLocalBrainInterface.getNounProperty(
					    genericFile, "Path");
					fail("Exception not thrown for noun which shouldn't exist"); 
				}
				catch(NounException e) {
				    // expected
				}
			}
			catch (LocalBrainInterfaceException e) {
	            mLog.info("Failed retrieving noun property, exception: " + e.getMessage());
	            e.printStackTrace();
	            fail("Failed retrieving noun property");
			}
			catch (SixDegreesException e) {
	            mLog.info("Failed retrieving noun property, exception: " + e.getMessage());
	            e.printStackTrace();
	            fail("Failed retrieving noun property");
			}
		}
		else {
		    fail("Failed to add a new file instance noun");
		}
    }
}
