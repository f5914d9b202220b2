/*
 * Exercises the datastore end to end through the event manager: setUp registers a zip-file
 * troller, a DataStore and the JDBC storage manager as listeners, and the test then fires a
 * TrollEvent to load the test mailbox and asks for legend data about a file, a message and a
 * person. Every step goes through fireEvent, so results come back in fields of the fired event
 * objects rather than as return values. setUp must run before any helper, since each helper uses
 * mEventManager. tearDown releases the storage manager and detaches the listeners that setUp
 * added. The elapsed time of each step is written to the timing log category.
 */
package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.SixDegreesException;
import com.obnetia.agent.AgentManager;
import com.obnetia.event.BaseListener;
import com.obnetia.event.EventManager;
import com.obnetia.event.GetFullLegendData;
import com.obnetia.event.IterateNouns;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.ShutdownDBEvent;
import com.obnetia.event.SyncFileRelationEvent;
import com.obnetia.event.TrollEvent;
import com.obnetia.sixdegrees.datastore.DataStore;
import com.obnetia.sixdegrees.datastore.DataStoreException;
import com.obnetia.sixdegrees.datastore.FullLegendData;
import com.obnetia.sixdegrees.datastore.GetDocFilesResult;
import com.obnetia.sixdegrees.datastore.JDBCStorageManager;
import com.obnetia.sixdegrees.log.LogConfiguration;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.sixdegrees.nouns.MailMessage;
import com.obnetia.sixdegrees.nouns.Person;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.Category;

/**
 * DataStoreTest is a unit test of the Datastore module.
 */
public class DataStoreTest extends TestCase {
    final static boolean VERBOSE = false;

    // category for dumping out to console.
    static Category mLog = Category.getInstance("com.obnetia.sixdegrees.datastore.test");
    /**
     * Log category for elapsed times and totals, kept apart from mLog so it can be configured
     * separately.
     */
    static Category mTiming = Category.getInstance("timing");
    /**
     * Full path of the test zip, built in setUp from the tomcat.home system property; being
     * static, it keeps whatever value the last setUp assigned.
     */
    public static String mFilename = null;

    // name of the test data file under <tomcat.home>/data/test/
    static final String mTestDataFile = "20010522 Mailbox.zip";

    // the event manager to send from
    private EventManager mEventManager;

    // the filetroller handles creating zip listeners pushing events from a zip into
    // the event mgr
    private ZipFileTroller mZipTroller;
    // this is a generic datastore, which is not specifically JDBC or Metacube.
    private BaseListener mStore;
    private BaseListener mFileTroller;
    /**
     * Obtained as a singleton in setUp and released in tearDown, so each test pairs one get with
     * one release.
     */
    private JDBCStorageManager mStorageManager;
    
    public DataStoreTest(String testName) {
        super(testName);
    }
    
    /**
     * The zip troller registered in setUp handles this TrollEvent and loads the mailbox contents
     * into the datastore; the logged time is the duration of the fireEvent call.
     */
    public void fillDataStore() throws SixDegreesException {
        

        long start = System.currentTimeMillis();
		mEventManager.fireEvent(new TrollEvent(this));
        long end = System.currentTimeMillis();
        
        mTiming.info("Building Datastore: " + (end-start) + " ms.");
        
    }
    
    /**
     * Cached Class handle for the file noun type; it stays null until the first conditional
     * expression that uses it calls gClass.
     */
    static Class class$com$creo$sixdegrees$nouns$FileInstance;

    /**
     * Lists every FileInstance to assert that the store is not empty, then asks for the full
     * legend data of a template FileInstance that carries only a name, falling back to
     * UserPersonas.doc when filename is null. Unlike the message and person queries, it accepts
     * empty result lists; it requires only that they are non-null.
     */
    private void getDataForFile(String filename) throws SixDegreesException
    {

        // The FileInstance class is looked up once and stored in the static field; later calls
        // reuse the cached handle.
        IterateNouns queryAll = new IterateNouns(this, class$com$creo$sixdegrees$nouns$FileInstance != null ? class$com$creo$sixdegrees$nouns$FileInstance : (class$com$creo$sixdegrees$nouns$FileInstance = gClass("com.obnetia.sixdegrees.nouns.FileInstance")));
        long qAllStart = System.currentTimeMillis();
        mEventManager.fireEvent(queryAll);
        long qEnd = System.currentTimeMillis();

        // A null or empty list means loading stored no files, so the name lookup below would have
        // nothing to match.
        Assert.assertNotNull(queryAll.mOutNounList);
        Assert.assertTrue(!queryAll.mOutNounList.isEmpty());

        mTiming.info("Time to get all files - "+ (qEnd - qAllStart) + " ms.");
        mTiming.info("Total Files: " + queryAll.mOutNounList.size());


        // The source noun has only its name set and no ID, so the datastore must match it by name.
        BaseNoun mNounToQuery = new FileInstance();
        
        if (null == filename) {
        	mNounToQuery.setName("UserPersonas.doc");	
        } else {
        	mNounToQuery.setName(filename);
        }

        long lStart = System.currentTimeMillis();
        GetFullLegendData legendData = new GetFullLegendData(this);
        legendData.setInSourceNoun(mNounToQuery);
        mEventManager.fireEvent(legendData);
        long lEnd = System.currentTimeMillis();
        Assert.assertNotNull(legendData.getOutFullLegendData());

        mTiming.warn("Legend Data Query (For File): " + (lEnd - lStart) + " ms.");

        FullLegendData d = legendData.getOutFullLegendData();
        Assert.assertNotNull(d.getActiveNoun());
        Assert.assertNotNull(d.getFileList());
        Assert.assertNotNull(d.getMessageList());
        Assert.assertNotNull(d.getPersonList());

        // This logs the argument, not the name used in the query, so a null filename prints "null"
        // here even though the query used UserPersonas.doc.
        mLog.info(d.getMessageList().size() + " Messages about " + filename);
        mLog.info(d.getFileList().size() + " Files for " + filename);
        mLog.info(d.getPersonList().size() + " People for " + filename);

    }
    
    static Class class$com$creo$sixdegrees$nouns$MailMessage;

    /**
     * Same pattern as getDataForFile, except that the source noun is the first stored MailMessage
     * rather than a name-only template, and the result must contain at least one related message
     * and one related person.
     */
    private void getDataForMessage() throws SixDegreesException
    {

     
        long start = System.currentTimeMillis();
        IterateNouns queryAll = new IterateNouns(this, class$com$creo$sixdegrees$nouns$MailMessage != null ? class$com$creo$sixdegrees$nouns$MailMessage : (class$com$creo$sixdegrees$nouns$MailMessage = gClass("com.obnetia.sixdegrees.nouns.MailMessage")));
        

        mEventManager.fireEvent(queryAll);
        long qEnd = System.currentTimeMillis();

        Assert.assertNotNull(queryAll.mOutNounList);
        Assert.assertTrue(!queryAll.mOutNounList.isEmpty());

        mTiming.info("Time to get all Messages - "+ (qEnd - start) + " ms.");
        mLog.info("Total Messages: " + queryAll.mOutNounList.size());


        // Element 0 exists because of the non-empty check above; the cast throws
        // ClassCastException if the iteration returns another noun type.
        BaseNoun mNounToQuery = (MailMessage) queryAll.mOutNounList.elementAt(0);
        
        long lStart = System.currentTimeMillis();
        GetFullLegendData legendData = new GetFullLegendData(this);
        legendData.setInSourceNoun(mNounToQuery);
        mEventManager.fireEvent(legendData);
        long lEnd = System.currentTimeMillis();
        Assert.assertNotNull(legendData.getOutFullLegendData());

        mTiming.warn("Legend Data Query (For Message): " + (lEnd - lStart) + " ms.");


        FullLegendData d = legendData.getOutFullLegendData();
        Assert.assertNotNull(d.getActiveNoun());
        Assert.assertNotNull(d.getFileList());
        Assert.assertNotNull(d.getMessageList());
        Assert.assertNotNull(d.getPersonList());
        // The file list may be empty here, but the messages and people linked to the chosen
        // message may not.
        Assert.assertTrue( d.getMessageList().size() > 0 );
        Assert.assertTrue( d.getPersonList().size() > 0 );
        String name = mNounToQuery.getName();

        mLog.info(d.getMessageList().size() + " Messages about " + name);
        mLog.info(d.getFileList().size() + " Files for " + name);
        mLog.info(d.getPersonList().size() + " People for " + name);
    }
    static Class class$com$creo$sixdegrees$nouns$Person;

    /**
     * Mirrors getDataForMessage for the Person type: the first stored person is the source noun,
     * and its legend data must include at least one message and one person.
     */
    private void getDataForPerson() throws SixDegreesException
    {

     
        long start = System.currentTimeMillis();
        IterateNouns queryAll = new IterateNouns(this, class$com$creo$sixdegrees$nouns$Person != null ? class$com$creo$sixdegrees$nouns$Person : (class$com$creo$sixdegrees$nouns$Person = gClass("com.obnetia.sixdegrees.nouns.Person")));
        

        mEventManager.fireEvent(queryAll);
        long qEnd = System.currentTimeMillis();

        Assert.assertNotNull(queryAll.mOutNounList);
        Assert.assertTrue(!queryAll.mOutNounList.isEmpty());

        mTiming.info("Time to get all People - "+ (qEnd - start) + " ms.");
        mLog.info("Total People: " + queryAll.mOutNounList.size());


        BaseNoun mNounToQuery = (Person) queryAll.mOutNounList.elementAt(0);
        
        long lStart = System.currentTimeMillis();
        GetFullLegendData legendData = new GetFullLegendData(this);
        legendData.setInSourceNoun(mNounToQuery);
        mEventManager.fireEvent(legendData);
        long lEnd = System.currentTimeMillis();
        Assert.assertNotNull(legendData.getOutFullLegendData());

        mTiming.warn("Legend Data Query (For Person): " + (lEnd - lStart) + " ms.");


        FullLegendData d = legendData.getOutFullLegendData();
        Assert.assertNotNull(d.getActiveNoun());
        Assert.assertNotNull(d.getFileList());
        Assert.assertNotNull(d.getMessageList());
        Assert.assertNotNull(d.getPersonList());
        Assert.assertTrue( d.getMessageList().size() > 0 );
        Assert.assertTrue( d.getPersonList().size() > 0 );
        String name = mNounToQuery.getName();

        mLog.info(d.getMessageList().size() + " Messages about " + name);
        mLog.info(d.getFileList().size() + " Files for " + name);
        mLog.info(d.getPersonList().size() + " People for " + name);


    }
    
    /**
     * Logging is configured before the run because every helper writes to the log categories;
     * tomcat.home must still be set as a system property, or setUp fails.
     */
    public static void main(String[] args) {
		LogConfiguration.configure();
		TestRunner.run(suite());
    }

    static Class class$com$creo$sixdegrees$relations$HasRevision;
    static Class class$com$creo$sixdegrees$relations$HasRendition;
    static Class class$com$creo$sixdegrees$datastore$test$DataStoreTest;

    /**
     * Prints one line per GetDocFilesResult: two dashes, the file name, a colon, then each
     * relation followed by a comma. For example, a.doc with relations r1 and r2 prints
     * --a.doc:r1,r2, and every element must be a GetDocFilesResult or the cast throws.
     */
    private static void printFileResults(Vector l_files)
    {
        Enumeration e = l_files.elements();
        while( e.hasMoreElements() ) {
            GetDocFilesResult l_current = (GetDocFilesResult) e.nextElement();
            System.out.print("--");
            System.out.print(l_current.getFile().getName());
            System.out.print(":");
            Iterator iter = l_current.getRelations();
            while (iter.hasNext() ) {
                System.out.print( iter.next().toString() );
                System.out.print(",");
            }
            System.out.println("");
        }

    }

    /**
     * Hands each element to NounDumper; each element must be a BaseNoun or the cast throws.
     */
    private static void printResults(Vector l_files)
    {
        Enumeration e = l_files.elements();
        while( e.hasMoreElements() ) {
            BaseNoun l_current = (BaseNoun) e.nextElement();
            NounDumper.dumpNoun( l_current );
        }

    }


	/**
	 * Registers the listeners in this order: zip troller, datastore, storage manager. When a later
	 * step fails, the listeners this method already added are removed before the failure, because
	 * JUnit does not run tearDown after a failed setUp.
	 */
	public void setUp() {
        String property = System.getProperty("tomcat.home");

    	// Assert.fail throws, so nothing below runs when tomcat.home is missing.
    	if (null == property) {
            Assert.fail("tomcat.home must be defined");
    	}
    	
        // For example, with tomcat.home=/opt/tomcat the path becomes
        // /opt/tomcat/data/test/20010522 Mailbox.zip.
        mFilename = property + "/data/test/" + mTestDataFile;
        System.out.println(" The data file to open is: " + mFilename);

        // create an event manager
        try {
            // The event manager is a singleton shared by every test in the JVM, which is why each
            // listener added here has to be removed again.
            mEventManager = EventManager.getEventManagerSingleton();
            AgentManager.addInstanceAsEventListener();
        } catch (NoEventManagerException nmex) {
            Assert.fail("Cannot create event manager");
        }

        // set up the zipfile troller to put all the events in the eventmanager
        try {
            mZipTroller = new ZipFileTroller(mFilename);
            mEventManager.addEventListener(mZipTroller);
        } catch (IOException iex) {
            mLog.error("Cannot read zip file \"" + mFilename +"\"", iex);
            Assert.fail("Cannot read zip file");
        }

        // set up the datastore
        try {
            mStore = new DataStore();
            mEventManager.addEventListener(mStore);
        } catch (DataStoreException ex) {
            mLog.error("DataStoreException creating datastore: ", ex);
            // The troller was already registered, and tearDown will not run, so it is removed here
            // by hand.
            mEventManager.removeEventListener(mZipTroller);
            Assert.fail("Cannot create datastore");
        }

        // instantiate datastore storage mgr
        try {
            mStorageManager = JDBCStorageManager.getJDBCMgrSingleton();
            mEventManager.addEventListener(mStorageManager);
        } catch (SixDegreesException ex) {
            ex.logException("Datastore Exception creating storage manager");
            mEventManager.removeEventListener(mZipTroller);
            mEventManager.removeEventListener(mStore);
            Assert.fail("Cannot create storage manager");
        }
	}


    /**
     * Sends a ShutdownDBEvent to the registered listeners and logs how long the fireEvent call
     * took.
     */
    public void shutdownDataStore()
        throws SixDegreesException
    {
        long start = System.currentTimeMillis();
        ShutdownDBEvent shutdown = new ShutdownDBEvent(this);
        mEventManager.fireEvent(shutdown);
        long end = System.currentTimeMillis();
        mTiming.warn("shutdown db takes: " + (end-start) + " ms.");

    }

	
	/* TEST CASES */
	
	public static Test suite() {
		// Builds a suite from every public test method of this class, using the cached Class
		// handle.
		return new TestSuite(class$com$creo$sixdegrees$datastore$test$DataStoreTest != null ? class$com$creo$sixdegrees$datastore$test$DataStoreTest : (class$com$creo$sixdegrees$datastore$test$DataStoreTest = gClass("com.obnetia.sixdegrees.datastore.test.DataStoreTest")));
	}

    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError, an Error, so the
     * field-caching expressions need no try block.
     */
    static Class gClass(String s) {
        try {
            return Class.forName(s);
        } catch(ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
    
    /**
     * Fires two SyncFileRelationEvents that link three file IDs in a chain: the first to the
     * second with the HasRevision class name as the relation, and the second to the third with
     * HasRendition. It then asks for legend data about the first two files by name.
     */
    private void syncFileRelation() throws SixDegreesException
    {
        FileInstance in = new FileInstance();
        FileInstance out = new FileInstance();

        // The relation is passed as the fully qualified class name string returned by getName.
        String rel = (class$com$creo$sixdegrees$relations$HasRevision != null ? class$com$creo$sixdegrees$relations$HasRevision : (class$com$creo$sixdegrees$relations$HasRevision = gClass("com.obnetia.sixdegrees.relations.HasRevision"))).getName();

        in.setID( "file://C:\\WorkSpace\\gabage\\fanzhang.doc" );
        out.setID("file://C:\\WorkSpace\\gabage\\test.doc" );
        SyncFileRelationEvent event = new SyncFileRelationEvent( this, in, out, rel );
        mEventManager.fireEvent( event );
        
        FileInstance out2 = new FileInstance();
        out2.setID("file://C:\\WorkSpace\\gabage\\test1.txt" );        
        
        String rel2 = (class$com$creo$sixdegrees$relations$HasRendition != null ? class$com$creo$sixdegrees$relations$HasRendition : (class$com$creo$sixdegrees$relations$HasRendition = gClass("com.obnetia.sixdegrees.relations.HasRendition"))).getName();
        
        SyncFileRelationEvent event2 = new SyncFileRelationEvent( this, out, out2, rel2 );
        mEventManager.fireEvent( event2 );
        

        getDataForFile( "fanzhang.doc" );
        getDataForFile( "test.doc" );
    }

    /**
     * Releases the storage manager, then detaches the agent manager and unregisters the zip
     * troller from it, ignoring failures there. Last, it removes the three listeners, so the next
     * setUp does not add a second copy of each to the shared event manager.
     */
    public void tearDown() {
        mStorageManager.releaseJDBCStorageMgr();
        try {
            com.obnetia.agent.AgentManager mgr = AgentManager.removeInstanceAsEventListener();
            try {
                mgr.unregister(mZipTroller);
            } catch (SixDegreesException thrown) {
                // no need to do anything.
            }
        } catch (NoEventManagerException throwaway) {
        }

        mEventManager.removeEventListener(mStore);
        mEventManager.removeEventListener(mZipTroller);
        mEventManager.removeEventListener(mStorageManager);
        
    }

	
	/**
	 * The store must be filled before any query, because each query asserts a non-empty list; the
	 * file query also relies on UserPersonas.doc being in the test mailbox.
	 */
	public void testDataStore() throws Exception {
		fillDataStore();
		getDataForFile("UserPersonas.doc");
		getDataForMessage();
		getDataForPerson();
    }

}
