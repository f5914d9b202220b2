/*
 * A JUnit memory and native-library exercise for the file agent. The suite() wrapper runs a single
 * setUp for the whole suite, which fetches the EventManager singleton and reflectively creates the
 * Windows or Mac FileAgent. That setup stores both in static fields that testMemoryAndJni relies
 * on. The test then turns on native methods, loads the JNI library, fires a library-load event and
 * fires a RunFileAgentTest event ten times in the selected mode, then sleeps for a long time.
 */
package com.obnetia.file.test;

import com.obnetia.SixDegreesException;
import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.EventManagerRuntimeException;
import com.obnetia.event.LoadFileAgentLibraries;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.RunFileAgentTest;
import com.obnetia.file.FileAgent;
import com.obnetia.sixdegrees.JNIService;
import com.obnetia.sixdegrees.log.LogConfiguration;

import javax.servlet.ServletException;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.Category;

public class FileAgentTest extends TestCase {
    private static Category mLog;
    static {mLog = Category.getInstance("com.obnetia.agent");}
    private static EventManager mEventManager;
    static private FileAgent mAgent = null;
    /**
     * Set once by the static block below from the os.name system property; any name beginning with
     * "Windows" selects FileAgentWin, and every other name selects FileAgentMac.
     */
    static private boolean runningOnWindows=false;

    static {
	if(System.getProperty("os.name").startsWith("Windows")) {
	  runningOnWindows = true;
	}
    }

    /**
     * Run modes chosen by the switch in testMemoryAndJni; each JNI mode passes a different integer
     * to RunFileAgentTest (framework 4, stubbed 2, intermediate 3, full 1).
     */
    private static final int RUN_BASELINE = 1;
    private static final int RUN_JUST_FRAMEWORK = 2;
    private static final int RUN_STUBBED_JNI = 3;
    private static final int RUN_INTERMEDIATE_JNI = 4;
    private static final int RUN_FULL_JNI = 5;
    
    public FileAgentTest (String name) { super (name); }

    public static void main(String [] p_args) 
    {
      LogConfiguration.configure();
      TestRunner.run(FileAgentTest.suite());
    }

    public static Test suite() {
      TestSuite suite = new TestSuite(FileAgentTest.class);

        // TestSetup calls setUp once before all tests in the wrapped suite rather than before each
        // test, so mEventManager and mAgent are shared statics.
        TestSetup wrapper = new TestSetup(suite) {

          // all setup is done once for the whole suite
          public void setUp() throws Exception { 
            try {
              mEventManager = EventManager.getEventManagerSingleton();
              // load the os-specific file agent
              if (runningOnWindows) {
                mLog.info( "Dynamically loading class - com.obnetia.file.FileAgentWin");
                mAgent = (FileAgent) Class.forName ("com.obnetia.file.FileAgentWin").newInstance();
                mLog.info( "                            successfully loaded...");
              }
              else {
                mAgent = (FileAgent) Class.forName ("com.obnetia.file.FileAgentMac").newInstance();
              }
            }
            catch (IllegalAccessException iae) {
	        mLog.error ("cannot get the os-specific class (Win or Mac) from package com.obnetia.file!", iae);
	        // Reflection failures are logged and rethrown wrapped in ServletException so that
	        // suite setup fails.
	        throw new ServletException(iae);
            } catch (InstantiationException ie) {
	        mLog.error ("cannot get the os-specific class (Win or Mac) from package com.obnetia.file!", ie);
	        throw new ServletException(ie);
            } catch (ClassNotFoundException cnfe) {
	        mLog.error ("cannot get the os-specific class (Win or Mac) from package com.obnetia.file!", cnfe);
	        throw new ServletException(cnfe);
            } catch (EventManagerRuntimeException emre) {
	        // This exception is only logged, not rethrown, so setup completes and the tests still
	        // run.
	        SixDegreesException.mLog.error( " Attempt to register FileAgentWin TWICE with the EventManager");
            } catch (NoEventManagerException nee) {
	        SixDegreesException.mLog.error( "cannot get EventManager", nee);
	        throw new ServletException(nee);
            }
          }

          public void tearDown() throws Exception { 
          }
      };
      return wrapper;
    }

   public void testMemoryAndJni() throws java.lang.Exception {
    
    // Number of times each mode fires its RunFileAgentTest event.
    int numtimes=10;

    // check whether we have to use Native methods and/or load the library

    if (!JNIService.usingNativeMethods()) {
       JNIService.useNativeMethods();
    }

    // This will load the JNI library
    JNIService.loadLibrary();

    try {
      // An EventException from loading the native libraries is logged by the exception itself and
      // does not stop the test.
      mEventManager.fireEvent( new LoadFileAgentLibraries ( this));
    } catch (EventException e) {
          e.logException(" exception while loading the file agent native libraries ");
    }

    // The switch value is a constant, so only its case runs (here ten RunFileAgentTest events with
    // argument 2); edit the constant to choose another mode.
    switch (RUN_STUBBED_JNI) {
      case RUN_BASELINE:
        mLog.info("========================= ABOUT TO SLEEP =========================");
        // 200000 ms is 200 seconds; the baseline mode fires no test events.
        Thread.sleep(200000);
        break;
      case RUN_JUST_FRAMEWORK:
        try {
          for(int i=0; i< numtimes; i++) {
            mEventManager.fireEvent ( new RunFileAgentTest(this, 4));
          }
        } catch (EventException e) {
              e.logException(" exception while running file agent memory test ");
        }
        break;
      case RUN_STUBBED_JNI:
        try {
          for(int i=0; i< numtimes; i++) {
            mEventManager.fireEvent ( new RunFileAgentTest(this, 2));
          }
        } catch (EventException e) {
              e.logException(" exception while running file agent memory test ");
        }
        break;
      case RUN_INTERMEDIATE_JNI:
        try {
          for(int i=0; i< numtimes; i++) {
            mEventManager.fireEvent ( new RunFileAgentTest(this, 3));
          }
        } catch (EventException e) {
              e.logException(" exception while running file agent memory test ");
        }
        break;
      case RUN_FULL_JNI:
        try {
          for(int i=0; i< numtimes; i++) {
            mEventManager.fireEvent ( new RunFileAgentTest(this, 1));
          }
        } catch (EventException e) {
              e.logException(" exception while running file agent memory test ");
        }
        break;
    }
    mLog.info("========================= ABOUT TO SLEEP =========================");
    // After whichever mode ran, the thread sleeps 2000000 ms (about 33 minutes) before the test
    // method returns.
    Thread.sleep(2000000);

  }
}
