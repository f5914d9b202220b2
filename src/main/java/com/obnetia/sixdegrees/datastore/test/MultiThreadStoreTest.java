/*
 * A JUnit test that loads the data store from several threads at once. setUp obtains the event
 * manager and JDBC storage manager singletons and registers the storage manager as a listener.
 * testMultiThread starts two writer client threads, waits 20 seconds, then starts two reader
 * client threads. It then waits 60 more seconds and returns without joining them. tearDown
 * releases the storage manager and unregisters it, and it relies on setUp having assigned both
 * fields.
 */
package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.SixDegreesException;
import com.obnetia.event.BaseListener;
import com.obnetia.event.EventManager;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.sixdegrees.datastore.JDBCStorageManager;
import com.obnetia.sixdegrees.log.LogConfiguration;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.Category;

public class  MultiThreadStoreTest extends TestCase
{
        
  final static boolean VERBOSE = false;
  static Category mLog = Category.getInstance("com.obnetia.sixdegrees.datastore.MultiThreadStoreTest");
  static Category mTiming = Category.getInstance("timing");
  public static String mFilename = null;
  static final String mTestDataFile = "20010522 Mailbox.zip";
  static final String mTestDataFile1 = "test1.zip";
  static final String mTestDataFile2 = "test2.zip";
  private EventManager mEventManager = null;
  private BaseListener mZipTroller;
  private BaseListener mStore;
  private BaseListener mFileTroller;
  private JDBCStorageManager mStorageManager = null;

  public MultiThreadStoreTest(String name)
  {
    super(name);
  }

  /**
   * Gets the event manager and registers the JDBC storage manager with it.
   */
  public void setUp()
  {
    try
    {
      mEventManager = EventManager.getEventManagerSingleton();
    } catch (NoEventManagerException e)
    {
      // Assert.fail throws, so a missing event manager ends setUp here with a failure instead of
      // carrying on.
      Assert.fail("Cannot create event manager");
    }

    try
    {
      mStorageManager = JDBCStorageManager.getJDBCMgrSingleton();
      mEventManager.addEventListener(mStorageManager);
    } catch (SixDegreesException e)
    {
      // Logs the exception's own detail before failing, because the assertion message alone does
      // not carry the cause.
      e.logException("Datastore Exception creating storage manager");
      Assert.fail("Cannot create storage manager");
    }
  }

  public static void main(String args[])
  {
    LogConfiguration.configure();
    TestRunner.run(suite());
  }

  public static Test suite()
  {
    // Caches the Class in testClass so the reflective lookup happens only once; TestSuite then
    // collects every public void test* method of the class.
    return new TestSuite(testClass != null ? testClass : (testClass = loadClass("com.obnetia.sixdegrees.datastore.test.MultiThreadStoreTest")));
  }

  static Class testClass;

   static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }catch (ClassNotFoundException e)
    {
      // Rethrows as an unchecked error so that suite() need not declare ClassNotFoundException.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public void tearDown()
  {
    // Releases the storage manager first and then detaches it from the event manager, undoing
    // setUp in reverse.
    mStorageManager.releaseJDBCStorageMgr();
    mEventManager.removeEventListener(mStorageManager);
  }

  public void testMultiThread()
  {
    mLog.debug("I am in testMultiThread");
    String tomcatHome = System.getProperty("tomcat.home");

    if (tomcatHome == null)
    {
      // Data paths are built from this property, so the test stops here when it is missing.
      Assert.fail("tomcat.home must be defined");
    }
    //first step a whole set of writes

    String filename1 = new StringBuffer(tomcatHome).append("/data/test/").append(mTestDataFile1).toString();
    // Each path is tomcat.home + "/data/test/" + name, so tomcat.home=/opt/tc gives
    // /opt/tc/data/test/test2.zip.
    String filename2 = new StringBuffer(tomcatHome).append("/data/test/").append(mTestDataFile2).toString();
    String filename3 = new StringBuffer(tomcatHome).append("/data/test/").append(mTestDataFile).toString();
    mLog.info(new StringBuffer("datafile3 is: ").append(filename3).toString());
    try
    {
      //let's start with a few database writes first
      //instantiate everything
      Thread writer2 = new JDBCWriteClient("Writer2", mEventManager, null);
      Thread writer3 = new JDBCWriteClient("Writer3", mEventManager, filename3);
      //initialize
      Thread reader1 = new JDBCReadClient("reader1", mEventManager );
      Thread reader2 = new JDBCReadClient("reader2", mEventManager );
      //start up writers for now
      writer2.start();
      writer3.start();
      // The 20-second pause lets the writers run alone before any reader starts; sleep is static,
      // so it always pauses the calling thread.
      Thread.currentThread().sleep(20000);
      reader1.start();
      reader2.start();
      // The client threads are not joined, so tearDown can run while they are still active.
      Thread.currentThread().sleep(60000);
      mLog.info("Now I am tearing down");
  }
         catch (Exception e)
    {
      // Any exception, including an InterruptedException from sleep, is logged and turned into a
      // test failure.
      mLog.info(e.toString());
      Assert.fail(e.toString());
    } //catch
  }
}
