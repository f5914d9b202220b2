package com.obnetia.file;

import com.obnetia.SixDegreesException;
import com.obnetia.agent.Status;
import com.obnetia.event.AddEvent;
import com.obnetia.event.BaseListener;
import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.FileTrollingDoneEvent;
import com.obnetia.event.GetFullLegendData;
import com.obnetia.event.InstantiateFile;
import com.obnetia.event.LoadFileAgentLibraries;
import com.obnetia.event.LocalBrainAliveEvent;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.OpenEvent;
import com.obnetia.event.ResolveFileNoun;
import com.obnetia.event.RunFileAgentTest;
import com.obnetia.event.TrollEvent;
import com.obnetia.sixdegrees.JNIService;
import com.obnetia.sixdegrees.URL.URLGenerator;
import com.obnetia.sixdegrees.datastore.FullLegendData;
import com.obnetia.sixdegrees.log.HeapLogger;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.tomcat.service.http.LegendNotifier;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;

/**
 * Windows file agent that reads folders through a native library and fires an AddEvent for each
 * file it adds.
 */
public final class FileAgentWin extends FileAgent implements BaseListener
{
	 private static final boolean debug = true;
    
    
    static org.apache.log4j.Category mLog = org.apache.log4j.Category.getInstance ("com.obnetia.fileagent");


  private FileAgentStatus mCurrentStatus = null;



	private ClassLoader mClassLoader = null;
  protected Hashtable mFolders = new Hashtable();
  
  private String mLibPath = null;
		
  private static LegendNotifier mNotifier = null;

  public FileAgentWin ()
  {
  	try
  	{
  		 loadLibraries();
  		 
  		 mClassLoader = getClass().getClassLoader();
  		 
  		 // get some data about where we are running that could affect loading libraries
  		 String sTomcatDir = System.getProperty("tomcat.home" ); 
	     mLog.info(" Tomcat is running out of : " +sTomcatDir);
	     
	     // get the canonical path for Tomcat
	     File f = new File(sTomcatDir);
         // If the canonical path fails, the steps after it are skipped. The agent then does not
         // register for events, mEventManager is not set, and no sync timer is created.
         String canonicalPath = f.getCanonicalPath();
         mLog.info(" Canonical path is : " + canonicalPath);
         // Holds Tomcat's lib folder, which the troll handler installs as java.library.path.
         mLibPath = canonicalPath + java.io.File.separator + "lib";
         mLog.info(" Canonical Library Path is : " + mLibPath);
          
         String libPath = System.getProperty("java.library.path");
         mLog.info ("  java.library.path is set to : " + libPath);
  		 String userdir = System.getProperty("user.dir");
  		 mLog.info ("  user.dir is set to : " + userdir);
  		
  		 mEventManager = EventManager.getEventManagerSingleton ();
  		 mEventManager.addEventListener (this);
  		    
  		 // A daemon timer does not keep the JVM alive at shutdown.
  		 mFileSyncer = new Timer (true); //daemon thread
  		
  		 Boolean bIsTrolCompleted = (Boolean) this.getProperty("TrollComplete");
         
         // Start the "sync file" timer up if we've trolled before.
         if ((bIsTrolCompleted != null) && bIsTrolCompleted.booleanValue ()) {
           // Runs the sync task at once and then every 120 seconds, since the period is in
           // milliseconds.
           mFileSyncer.schedule(new syncNewFilesTask(this), 0, (120 * 1000));
        }
        
        // Replaces the notifier that loadLibraries may already have created.
        getNewLegendNotifier(); 
  	}
  	
  	catch (IOException e)
    {
        SixDegreesException.mLog.error(" Cannot get the canonical pathname");
    }
  	catch (NoEventManagerException e) 
  	{
  		SixDegreesException.mLog.error("Cannot Create Event Manager",e);
  	}
  	catch (SixDegreesException e)
  	{
  		e.logException ("Cannot get \"troll completed\" property");
  	}
  }
 
	protected Object clone () throws CloneNotSupportedException
	{
		return super.clone ();
	}
	
	
	
	public void delete (BaseNoun inNoun) throws SixDegreesException
	{
		if(hasTrolled ()) 
		{
			// do nothing for now
		}
	}
	
	
	
    /**
     * Loads the native library again and recreates the notifier when asked through an event.
     */
    public void doEvent (LoadFileAgentLibraries inEvent) throws SixDegreesException
    {
    	 loadLibraries();
    }
    
    public void doEvent (LocalBrainAliveEvent inEvent) 
    {
    	mLog.info("The File Agent has received the LocalBrainAliveEvent");
    	// The notifier is static and shared, so it is created only when no earlier path made one.
    	if ( mNotifier == null) 
    	{
    		mNotifier = new LegendNotifier();
    	}
    	
    	mNotifier.notifyLegend();
    	
    }
    
	public void doEvent (RunFileAgentTest inRunFileAgentTest)	throws SixDegreesException
	{
		 SixDegreesException.mLog.info (" File Agent has received request to run a memory test");
		 
		 // Test numbers other than 1 to 4 are ignored.
		 switch (inRunFileAgentTest.getTestNumber())
		 {
		 	case 1:
		 	    runTestOne();
		 	    break;
		 	case 2:
			    runTestTwo();
			    break;
		 	case 3:
			    runTestThree();
			    break;
		 	case 4:
			    runTestFour();
			    break;
		 	default:
		 		break;
		 }
	}

	
	/**
	 * Handles a troll request by restarting trolling after logging the library settings.
	 */
	public void doEvent (TrollEvent inTrollEvent) throws SixDegreesException
	{
		 mLog.info ("About to troll this Windows file system for recent files.......");
		 String sTomcatDir = System.getProperty("tomcat.home" ); 
	     mLog.info(" TOMCAT IS RUNNING OUT OF : " +sTomcatDir);
         
         // ask java to mape the filename for us
         String libfname = System.mapLibraryName ("HistoryList");
         mLog.info(" Library named : " + libfname );
         
         
         String libPath = System.getProperty("java.library.path");
         mLog.info ("  java.library.path is set to : " + libPath);
  		 String userdir = System.getProperty("user.dir");
  		 mLog.info ("  user.dir is set to : " + userdir);

         // Tomcat's lib folder is set as the library path before trolling restarts.
         System.setProperty("java.library.path",mLibPath);
         // Stopping first means a new troll replaces any troll already running instead of running
         // beside it.
         stopTrolling ();
         startTrolling ();
	}
	
	


	public boolean equals (Object obj)
	{
		return super.equals (obj);
	}
	
	
	protected void finalize () throws Throwable
	{
	}
	
	
	public int getAgentTaskState (String task_id)
	{
		return super.getAgentTaskState (task_id);
	}
	
	/**
	 * Returns the file's attribute bits, which are tested against the hidden and system masks.
	 */
	public native int getFileAttributes (String name);
	
	
	/*
	 *  Adds a folder to the hashtable of folders 
	 */
	public void getFolders (String folder)
	{
		// The folder path is both key and value, so a folder reported twice is trolled once.
		mFolders.put (folder, folder); 
	}
	
	
	public native void getHistoryList ();
	
	
	private void getNewLegendNotifier() 
	{
		// A notifier is only created when native methods are in use.
		if( JNIService.usingNativeMethods() ) 
    	{
    		mNotifier = new LegendNotifier();
    	}
	}
	
	
	public Object getProperty (java.lang.String key) throws SixDegreesException
	{
		if (key == "TrollComplete")
		{
			return super.getProperty (key);
		}
		
		return super.getProperty (key);
	}
	
	
	
	public native void getRecentFiles (int year, int month, int day,
									   int hour, int minute, int second);

	public native void getRecentFilesTestOne ();
	public native void getRecentFilesTestTwo ();
	
	
	public int hashCode ()
	{
		return super.hashCode ();
	}
	
	private void loadHistoryList ()
	{
		if ( JNIService.usingNativeMethods() ) {
		
			String jniLibName = "HistoryList";
			// Load failures are logged, not rethrown, so construction continues. Native methods
			// then throw UnsatisfiedLinkError when called.
			try
			{
				mLog.info(" Loading the native file trolling service ... library named " + System.mapLibraryName (jniLibName));
  			    System.loadLibrary (jniLibName);
			}
			catch (SecurityException e)  // Security Exception would be thrown if we lack permissions to load the library 
			{
				String sLibPath = System.getProperty ("java.library.path", ".");
				SixDegreesException.mLog.error (" Security violation while loading the native file trolling service ... " 
					+ "library named -> " + System.mapLibraryName (jniLibName) + 
					" library path is -> " + sLibPath + " Error Message -> " + e.getLocalizedMessage());
			}
			catch (UnsatisfiedLinkError e) //UnsatisfiedLinkError would be thrown if the library is not found 
			{
				String sLibPath = System.getProperty ("java.library.path", ".");
				SixDegreesException.mLog.error (" Could not load the native file trolling service ... "
					+ " library named -> " + System.mapLibraryName (jniLibName) + 
					" library path is -> " + sLibPath + " Error Message -> " + e.getLocalizedMessage());	
			}	      
		}
	}
	
	private void loadLibraries ()
	{
		// The native library must be loaded before any native method here is called.
		loadHistoryList();
		getNewLegendNotifier(); 
	}
	
	
	public void move (BaseNoun inNounToMove, String inNewPath)
			   throws SixDegreesException
	{
			if(hasTrolled ())
			{
				// do nothing for now
			}
	}
	
	
	
	public native void openFile (String shFileName) throws SixDegreesException;



	private void runTestFour () throws SixDegreesException
    {
    	 SixDegreesException.mLog.info(" BEGIN TEST - Baseline Test of \"totalMemory()\" and \"freeMemory()\" system functions)");
    	 SixDegreesException.mLog.info(" used heap, total heap, free heap, used perc (%), free perc (%)");

    	 long myTotalMemoryAfter = 0;
    	 long myFreeMemoryAfter  = 0;
    	 long myUsedMemoryAfter  = 0;

    	 int myUsedPercentageAfter = 0;
    	 int myFreePercentageAfter = 0;

    	 boolean myInitialFlag = true;

    	 long myInitialTotalMemory = 0;
    	 long myInitialFreeMemory  = 0;
    	 long myInitialUsedMemory  = 0;

    	 int myIinitialUsedPercentage = 0;
    	 int myIinitialFreePercentage = 0;



    	 // The baseline does no work between readings, so its differences show measurement noise
    	 // only.
    	 for (int i = 0; i < 10; i++)
    	 {
    		 long myTotalMemoryBefore = Runtime.getRuntime().totalMemory();
    		 long myFreeMemoryBefore  = Runtime.getRuntime().freeMemory();
    		 long myUsedMemoryBefore  = myTotalMemoryBefore - myFreeMemoryBefore;

    		 byte myUsedPercentageBefore = (byte) (100 * (myTotalMemoryBefore - myFreeMemoryBefore) / myTotalMemoryBefore);
    		 byte myFreePercentageBefore = (byte) (100 - myUsedPercentageBefore);

    		 if (myInitialFlag)
    		 {
    			 myInitialTotalMemory = myTotalMemoryBefore;
    			 myInitialFreeMemory  = myFreeMemoryBefore;
    			 myInitialUsedMemory  = myUsedMemoryBefore;

    			 myIinitialUsedPercentage = myUsedPercentageBefore;
    			 myIinitialFreePercentage = myFreePercentageBefore;

    			 myInitialFlag = false;
    		 }

    		 SixDegreesException.mLog.info(" .... next 100 ....");
    		 SixDegreesException.mLog.info("Before :  "+myUsedMemoryBefore+", "+myTotalMemoryBefore+" , "+myFreeMemoryBefore+" , "+myUsedPercentageBefore+"% , "+myFreePercentageBefore+"%");

    		 myTotalMemoryAfter = Runtime.getRuntime().totalMemory();
    		 myFreeMemoryAfter  = Runtime.getRuntime().freeMemory();
    		 myUsedMemoryAfter  = myTotalMemoryAfter - myFreeMemoryAfter;

    		 myUsedPercentageAfter = (byte) (100 * (myTotalMemoryAfter - myFreeMemoryAfter) / myTotalMemoryAfter);
    		 myFreePercentageAfter = (byte) (100 - myUsedPercentageAfter);

    		 SixDegreesException.mLog.info(" ... for the baseline test we do not do anything at all ...");

    		 SixDegreesException.mLog.info("After  :  "+myUsedMemoryAfter+" , "+myTotalMemoryAfter+" , "+myFreeMemoryAfter+" , "+myUsedPercentageAfter+"% , "+myFreePercentageAfter+"%");

    		 SixDegreesException.mLog.info("Diff   :  "+(myUsedMemoryAfter-myUsedMemoryBefore)+" , "+(myTotalMemoryAfter-myTotalMemoryBefore)+" , "+(myFreeMemoryAfter-myFreeMemoryBefore)+" , "+(myUsedPercentageAfter-myUsedPercentageBefore)+" , "+(myFreePercentageAfter-myFreePercentageBefore));

    	 }

    	 SixDegreesException.mLog.info(" END   TEST - Running File Agent Baseline Test");
    	 SixDegreesException.mLog.info("Totals :  "+(myUsedMemoryAfter-myInitialUsedMemory)+" , "+(myTotalMemoryAfter-myInitialTotalMemory)+" , "+(myFreeMemoryAfter-myInitialFreeMemory));
    	 SixDegreesException.mLog.info(" =================================================================");

    }

	private void runTestOne () throws SixDegreesException
    {
		 // last modification date and time range for trolling...
      Date myLastTrollDate = (Date) this.getProperty("LastFileSyncDate");

   	  Calendar myFileInfoCal = new java.util.GregorianCalendar();
   	  myFileInfoCal.setTime(myLastTrollDate);

    	 SixDegreesException.mLog.info(" BEGIN TEST - Running File Agent Test One (FileAgentWin.getRecentFiles())");
    	 SixDegreesException.mLog.info(" used heap, total heap, free heap, used perc (%), free perc (%)");

    	 long myTotalMemoryAfter = 0;
    	 long myFreeMemoryAfter  = 0;
    	 long myUsedMemoryAfter  = 0;

    	 int myUsedPercentageAfter = 0;
    	 int myFreePercentageAfter = 0;

    	 boolean myInitialFlag = true;

    	 long myInitialTotalMemory = 0;
    	 long myInitialFreeMemory  = 0;
    	 long myInitialUsedMemory  = 0;

    	 int myIinitialUsedPercentage = 0;
    	 int myIinitialFreePercentage = 0;

    	 // Ten rounds of 100 calls each, with heap figures logged around each round.
    	 for (int i = 0; i < 10; i++)
    	 {
    		 long myTotalMemoryBefore = Runtime.getRuntime().totalMemory();
    		 long myFreeMemoryBefore  = Runtime.getRuntime().freeMemory();
    		 long myUsedMemoryBefore  = myTotalMemoryBefore - myFreeMemoryBefore;

    		 // Used percentage is used over total heap. For example, 64 MB total with 16 MB free
    		 // gives 48 MB used, so 75% used and 25% free. Values from 0 to 100 fit in a byte.
    		 byte myUsedPercentageBefore = (byte) (100 * (myTotalMemoryBefore - myFreeMemoryBefore) / myTotalMemoryBefore);
    		 byte myFreePercentageBefore = (byte) (100 - myUsedPercentageBefore);

    		 if (myInitialFlag)
    		 {
    			 myInitialTotalMemory = myTotalMemoryBefore;
    			 myInitialFreeMemory  = myFreeMemoryBefore;
    			 myInitialUsedMemory  = myUsedMemoryBefore;

    			 myIinitialUsedPercentage = myUsedPercentageBefore;
    			 myIinitialFreePercentage = myFreePercentageBefore;

    			 myInitialFlag = false;
    		 }

    		 SixDegreesException.mLog.info(" .... next 100 ....");
    		 SixDegreesException.mLog.info("Before :  "+myUsedMemoryBefore+", "+myTotalMemoryBefore+" , "+myFreeMemoryBefore+" , "+myUsedPercentageBefore+"% , "+myFreePercentageBefore+"%");

    		 for (int j = 0; j < 100; j++)
    		 {
//   		      prior to call getRecentFiles()
    	             mRecentFiles.clear();

    	          // Calendar.MONTH is zero-based, with January as 0, and is passed to the native
    	          // call as is.
    	          getRecentFiles(myFileInfoCal.get(Calendar.YEAR), myFileInfoCal.get(Calendar.MONTH), myFileInfoCal.get(Calendar.DAY_OF_MONTH), myFileInfoCal.get(Calendar.HOUR_OF_DAY), myFileInfoCal.get(Calendar.MINUTE), myFileInfoCal.get(Calendar.SECOND));
    		 }

    		 myTotalMemoryAfter = Runtime.getRuntime().totalMemory();
    		 myFreeMemoryAfter  = Runtime.getRuntime().freeMemory();
    		 myUsedMemoryAfter  = myTotalMemoryAfter - myFreeMemoryAfter;

    		 myUsedPercentageAfter = (byte) (100 * (myTotalMemoryAfter - myFreeMemoryAfter) / myTotalMemoryAfter);
    		 myFreePercentageAfter = (byte) (100 - myUsedPercentageAfter);

    		 SixDegreesException.mLog.info(" .... after running getRecentFiles() one hundred times ....");

    		 SixDegreesException.mLog.info("After  :  "+myUsedMemoryAfter+" , "+myTotalMemoryAfter+" , "+myFreeMemoryAfter+" , "+myUsedPercentageAfter+"% , "+myFreePercentageAfter+"%");

    		 SixDegreesException.mLog.info("Diff   :  "+(myUsedMemoryAfter-myUsedMemoryBefore)+" , "+(myTotalMemoryAfter-myTotalMemoryBefore)+" , "+(myFreeMemoryAfter-myFreeMemoryBefore)+" , "+(myUsedPercentageAfter-myUsedPercentageBefore)+" , "+(myFreePercentageAfter-myFreePercentageBefore));

    	 }

    	 SixDegreesException.mLog.info(" END   TEST - Running File Agent Test One (FileAgentWin.getRecentFiles())");
    	 // Totals compare the last reading with the first reading of the first round.
    	 SixDegreesException.mLog.info("Totals :  "+(myUsedMemoryAfter-myInitialUsedMemory)+" , "+(myTotalMemoryAfter-myInitialTotalMemory)+" , "+(myFreeMemoryAfter-myInitialFreeMemory));
    	 SixDegreesException.mLog.info(" =================================================================");

    }

	private void runTestThree () throws SixDegreesException
    {
    	 SixDegreesException.mLog.info(" BEGIN TEST - Running File Agent Test - getRecentFiles() with NO string returned.)");
    	 SixDegreesException.mLog.info(" used heap, total heap, free heap, used perc (%), free perc (%)");

    	 long myTotalMemoryAfter = 0;
    	 long myFreeMemoryAfter  = 0;
    	 long myUsedMemoryAfter  = 0;

    	 int myUsedPercentageAfter = 0;
    	 int myFreePercentageAfter = 0;

    	 boolean myInitialFlag = true;

    	 long myInitialTotalMemory = 0;
    	 long myInitialFreeMemory  = 0;
    	 long myInitialUsedMemory  = 0;

    	 int myIinitialUsedPercentage = 0;
    	 int myIinitialFreePercentage = 0;

    	 for (int i = 0; i < 10; i++)
    	 {
    		 long myTotalMemoryBefore = Runtime.getRuntime().totalMemory();
    		 long myFreeMemoryBefore  = Runtime.getRuntime().freeMemory();
    		 long myUsedMemoryBefore  = myTotalMemoryBefore - myFreeMemoryBefore;

    		 byte myUsedPercentageBefore = (byte) (100 * (myTotalMemoryBefore - myFreeMemoryBefore) / myTotalMemoryBefore);
    		 byte myFreePercentageBefore = (byte) (100 - myUsedPercentageBefore);

    		 if (myInitialFlag)
    		 {
    			 myInitialTotalMemory = myTotalMemoryBefore;
    			 myInitialFreeMemory  = myFreeMemoryBefore;
    			 myInitialUsedMemory  = myUsedMemoryBefore;

    			 myIinitialUsedPercentage = myUsedPercentageBefore;
    			 myIinitialFreePercentage = myFreePercentageBefore;

    			 myInitialFlag = false;
    		 }

    		 SixDegreesException.mLog.info(" .... next 100 ....");
    		 SixDegreesException.mLog.info("Before :  "+myUsedMemoryBefore+", "+myTotalMemoryBefore+" , "+myFreeMemoryBefore+" , "+myUsedPercentageBefore+"% , "+myFreePercentageBefore+"%");

    		 for (int j = 0; j < 100; j++)
    		 {
//    			 prior to call getRecentFiles()
    		         mRecentFiles.clear();
    		         getRecentFilesTestTwo();
    		 }

    		 myTotalMemoryAfter = Runtime.getRuntime().totalMemory();
    		 myFreeMemoryAfter  = Runtime.getRuntime().freeMemory();
    		 myUsedMemoryAfter  = myTotalMemoryAfter - myFreeMemoryAfter;

    		 myUsedPercentageAfter = (byte) (100 * (myTotalMemoryAfter - myFreeMemoryAfter) / myTotalMemoryAfter);
    		 myFreePercentageAfter = (byte) (100 - myUsedPercentageAfter);

    		 SixDegreesException.mLog.info(" .... after running getRecentFilesTestTwo() one hundred times ....");

    		 SixDegreesException.mLog.info("After  :  "+myUsedMemoryAfter+" , "+myTotalMemoryAfter+" , "+myFreeMemoryAfter+" , "+myUsedPercentageAfter+"% , "+myFreePercentageAfter+"%");

    		 SixDegreesException.mLog.info("Diff   :  "+(myUsedMemoryAfter-myUsedMemoryBefore)+" , "+(myTotalMemoryAfter-myTotalMemoryBefore)+" , "+(myFreeMemoryAfter-myFreeMemoryBefore)+" , "+(myUsedPercentageAfter-myUsedPercentageBefore)+" , "+(myFreePercentageAfter-myFreePercentageBefore));

    	 }

    	 SixDegreesException.mLog.info(" END   TEST - Running File Agent Test - getRecentFiles() with NO string returned.)");
    	 SixDegreesException.mLog.info("Totals :  "+(myUsedMemoryAfter-myInitialUsedMemory)+" , "+(myTotalMemoryAfter-myInitialTotalMemory)+" , "+(myFreeMemoryAfter-myInitialFreeMemory));
    	 SixDegreesException.mLog.info(" =================================================================");

    }

	private void runTestTwo () throws SixDegreesException
    {
    	 SixDegreesException.mLog.info(" BEGIN TEST - Running File Agent Test - a stubbed version of getRecentFiles()");
    	 SixDegreesException.mLog.info(" used heap, total heap, free heap, used perc (%), free perc (%)");

    	 long myTotalMemoryAfter = 0;
    	 long myFreeMemoryAfter  = 0;
    	 long myUsedMemoryAfter  = 0;

    	 int myUsedPercentageAfter = 0;
    	 int myFreePercentageAfter = 0;

    	 boolean myInitialFlag = true;

    	 long myInitialTotalMemory = 0;
    	 long myInitialFreeMemory  = 0;
    	 long myInitialUsedMemory  = 0;

    	 int myIinitialUsedPercentage = 0;
    	 int myIinitialFreePercentage = 0;



    	 for (int i = 0; i < 10; i++)
    	 {
    		 long myTotalMemoryBefore = Runtime.getRuntime().totalMemory();
    		 long myFreeMemoryBefore  = Runtime.getRuntime().freeMemory();
    		 long myUsedMemoryBefore  = myTotalMemoryBefore - myFreeMemoryBefore;

    		 byte myUsedPercentageBefore = (byte) (100 * (myTotalMemoryBefore - myFreeMemoryBefore) / myTotalMemoryBefore);
    		 byte myFreePercentageBefore = (byte) (100 - myUsedPercentageBefore);

    		 if (myInitialFlag)
    		 {
    			 myInitialTotalMemory = myTotalMemoryBefore;
    			 myInitialFreeMemory  = myFreeMemoryBefore;
    			 myInitialUsedMemory  = myUsedMemoryBefore;

    			 myIinitialUsedPercentage = myUsedPercentageBefore;
    			 myIinitialFreePercentage = myFreePercentageBefore;

    			 myInitialFlag = false;
    		 }

    		 SixDegreesException.mLog.info(" .... next 100 ....");
    		 SixDegreesException.mLog.info("Before :  "+myUsedMemoryBefore+", "+myTotalMemoryBefore+" , "+myFreeMemoryBefore+" , "+myUsedPercentageBefore+"% , "+myFreePercentageBefore+"%");

		 // Dump memory profile information to the log
             
		 HeapLogger.logCurrentMemorySizes();
    	 	         
    		 for (int j = 0; j < 100; j++)
    		 {
//   		        prior to call getRecentFiles()
    		        mRecentFiles.clear();
    		        getRecentFilesTestOne();
    		 }

    		 myTotalMemoryAfter = Runtime.getRuntime().totalMemory();
    		 myFreeMemoryAfter  = Runtime.getRuntime().freeMemory();
    		 myUsedMemoryAfter  = myTotalMemoryAfter - myFreeMemoryAfter;

    		 myUsedPercentageAfter = (byte) (100 * (myTotalMemoryAfter - myFreeMemoryAfter) / myTotalMemoryAfter);
    		 myFreePercentageAfter = (byte) (100 - myUsedPercentageAfter);

    		 SixDegreesException.mLog.info(" .... after running getRecentFilesTestOne() one hundred times ....");

    		 SixDegreesException.mLog.info("After  :  "+myUsedMemoryAfter+" , "+myTotalMemoryAfter+" , "+myFreeMemoryAfter+" , "+myUsedPercentageAfter+"% , "+myFreePercentageAfter+"%");

    		 SixDegreesException.mLog.info("Diff   :  "+(myUsedMemoryAfter-myUsedMemoryBefore)+" , "+(myTotalMemoryAfter-myTotalMemoryBefore)+" , "+(myFreeMemoryAfter-myFreeMemoryBefore)+" , "+(myUsedPercentageAfter-myUsedPercentageBefore)+" , "+(myFreePercentageAfter-myFreePercentageBefore));

		 // Dump memory profile information to the log
		  
		 HeapLogger.logCurrentMemorySizes();
		  
    	 }

    	 SixDegreesException.mLog.info(" END   TEST -  a stubbed version of getRecentFiles()");
    	 SixDegreesException.mLog.info("Totals :  "+(myUsedMemoryAfter-myInitialUsedMemory)+" , "+(myTotalMemoryAfter-myInitialTotalMemory)+" , "+(myFreeMemoryAfter-myInitialFreeMemory));
    	 SixDegreesException.mLog.info(" =================================================================");

    }

	 
	public boolean setAgentTaskState (java.lang.String task_id, int task_state)
	throws SixDegreesException
	{
		return super.setAgentTaskState (task_id, task_state);
	}
	
	
	public void setProperty (java.lang.String key, java.lang.Object value) throws SixDegreesException
	{
		if (key == "TrollComplete")
		{
			super.setProperty (key, value);
		}
		else
		{
			super.setProperty (key, value);
		}
	}
	

	
	public void sync (java.util.Date lastSyncDate) throws SixDegreesException
	{
		if(hasTrolled ())
		{
			// do nothing for now
		}
	}
	
	/**
	 * Always throws; no BaseNoun is ever turned into a File here.
	 */
	public File toFile (BaseNoun inNoun) throws SixDegreesException
	{
		// this really needs to throw an unsupported method exception
		throw new SixDegreesException (" FileAgent.toFile() is STUBBED ", null);
	}

	public String toString ()
	{
		return super.toString ();
	}
	
	
	   /**
	    * Adds the files of every known folder and reports progress through the agent status.
	    */
	   void trollFolders() throws SixDegreesException 
	   {
		    final String sItemLabel1 = "Initializing";
		    final String sItemLabel2 = "Adding Files In: ";
		    final String sItemLabel3 = "Adding: ";
		    final String sItemLabel4 = "Sub-Directory: ";
		    
		    // only run when native methods are available
		    if( !JNIService.usingNativeMethods() ) 
		    {
		    	return;
		    }
		    
		    FileAgentStatus status = new FileAgentStatus();
		    status.setAgentUrl(getAgentUrl());
		    status.setTaskId(FileAgentWin.mTaskID);
		    status.setTaskName(FileAgentWin.mTaskName);
		    status.setCancelable(true);
		    status.setItemLabel(sItemLabel1);
		    updateStatus(status);
		
		    getHistoryList();
		
		    // A stop requested during getHistoryList ends the troll before any folder is read.
		    if (mStopTrollThread.getState ()) 
		    {
		      return;
		    }
		
		    int index         = 0;
		    long totalTime    = 0;
		    int countedFiles  = 0;
		    int totalFolders  = mFolders.size ();
		    int totalFiles    = 0;
		    int addedFiles    = 0;
		    int counter       = 0;
		    int iUpdateStatus;
		
		    Enumeration keys = mFolders.keys ();
		    
		    // snag a FileCount for the status counter
		    while (!mStopTrollThread.getState () && keys.hasMoreElements ()) 
		    {
		      String name = (String) keys.nextElement ();
			 	
		      File f = new File(name);
			  if (f.exists() && (f.isDirectory() == true))
		      {	
		      	File[] filesInFolders = f.listFiles();
		      	if( filesInFolders != null )
		      	{
		      		countedFiles += filesInFolders.length;
		      	}
		      }
		
		      index++;
		    }
		
		    // Each folder is weighted as two items, and counter starts at that weight. For
		    // example, 10 folders holding 300 files give a maximum of 320 and a starting count of
		    // 20.
		    totalFiles     = totalFolders * 2 + countedFiles;
		    counter        = totalFolders * 2;
		    status.setMaxItemCount(totalFiles);
		    status.setCurItemCount(counter);
		    // Elapsed time is current epoch seconds minus mStartTime, so mStartTime must be held
		    // in seconds.
		    status.setElapsedTime(Calendar.getInstance().getTime().getTime()/1000 - mStartTime);
		
		    if (mStopTrollThread.getState ()) 
		    {
		      return;
		    } 
		
		    iUpdateStatus = updateStatus(status);
		    
		    // A STOP_TASK reply to the first counted status ends the troll before any file is
		    // added.
		    if (iUpdateStatus == STOP_TASK)
			  return;
		
		    keys         = mFolders.keys ();
		    status.setItemLabel(sItemLabel3);
		
		    boolean firstPass = true;
		    long previousRemainingTime = -1;
		
		    // Unlike the counting pass, this loop does not test the stop flag in its condition.
		    // Stopping waits for the next multiple-of-five check.
		    while (keys.hasMoreElements ()) 
		    {
		      String name = (String) keys.nextElement ();
		      
		      // If counter has passed the planned maximum, the maximum is raised to match. This
		      // keeps the current count from exceeding the maximum when folders grew after
		      // counting.
		      if(counter > totalFiles)
		      {
		         totalFiles = counter;
		      }	
		      
		      File f = new File(name);
		      if (f.exists() && (f.isDirectory() == true)) 
		      {
		        File[] files = f.listFiles ();
		
		        for (int ii = 0; files != null && ii < files.length; ii++) 
		        {
		          File fileToAdd = files[ii];
		          boolean skipped = false;
		          // Entries carrying either the hidden or the system attribute are not added. They
		          // still advance counter and can still reach the periodic stop check below.
		          if ((( getFileAttributes(fileToAdd.getAbsolutePath()) & ( kFILE_ATTRIBUTE_HIDDEN | kFILE_ATTRIBUTE_SYSTEM )) == 0))
		          {
		          	String tempName = fileToAdd.getName();
		            	
		            status.setItemName(tempName);
		            
		            if(counter > totalFiles) 
		            { 
		            	totalFiles = counter;
		            }
		            
		            status.setCurItemCount(counter);
		            status.setElapsedTime(Calendar.getInstance().getTime().getTime()/1000 - mStartTime);
		            
		            if (fileToAdd.isFile ()) 
		            {
		              // SPECIAL CASE FOR EXE AND DLL'S
		              String dirUpper = tempName.toUpperCase();
		              // Executables and libraries are never added. They set skipped, which also
		              // keeps them out of the stop check and status update below.
		              if(! (dirUpper.endsWith(".EXE") || dirUpper.endsWith(".DLL")) )
		     	      {
		              		// adding the file -- time it
		                 Date startAdd = Calendar.getInstance().getTime ();
		            
		                 // Create a FileInstance object and fire an AddEvent for it
		                 FileInstance fileInstance = createFileInstance (fileToAdd);
		                 try
		                 {
		              	   AddEvent newEvent = new AddEvent (this, fileInstance, false);
		                   mEventManager.fireEvent (newEvent);
		                 }
		                 catch (EventException e)
		                 {
		              	   // Only fatal-severity errors abort the troll. Lesser errors are logged,
		              	   // and the file still counts as added.
		              	   SixDegreesException e1 =  e.getMostSevereError ();
		              	   if (e1.getSeverity () >= SixDegreesException.kSeverity_Fatal)
		              	       throw e1;
		              	   e.logException ("Error during file trolling");
		                 }
		              
		                 Date endAdd = Calendar.getInstance().getTime ();
		                 addedFiles++;
		                 totalTime += endAdd.getTime () - startAdd.getTime ();
		                 // The estimate is recomputed only on every fifth counter value to limit
		                 // status churn.
		                 if( counter % 5 == 0 )
		                 {
		                 	// Files can appear after the counting pass, so countedFiles is raised
		                 	// to addedFiles. This keeps the remaining-file count from going
		                 	// negative.
		                 	if(addedFiles > countedFiles) countedFiles = addedFiles;
		                 	// Remaining time is the average milliseconds per added file times the
		                 	// files still to add. For example, 2000 ms over 40 files is 50 ms
		                 	// each; with 100 counted that leaves 60 files, so 3000 ms, reported as
		                 	// 3 seconds.
		                 	long tempTime = (long) ((((double)totalTime / (double) addedFiles) * (double) (countedFiles - addedFiles)));
		                 	if(!firstPass) 
		                 	{
		                 	  // After the first estimate, the remaining time is clamped so it
		                 	  // never goes up. The progress display only counts down, even when a
		                 	  // slow file raises the average.
		                 	  if(tempTime > previousRemainingTime)
		                 	  {
		                 	 	tempTime = previousRemainingTime;
		                 	  }
		                 	}
		                 	previousRemainingTime = tempTime;
		                 	firstPass    = false;
		                 	// Time is tracked in milliseconds but reported in seconds.
		                 	status.setTimeRemaining(tempTime/1000);
		                 	status.setElapsedTime(Calendar.getInstance().getTime().getTime()/1000 - mStartTime);
		                 }
		             }
		              else
		              {
		            	 // executables and libraries also skip the periodic status check
		            	 skipped = true;
		              }
		            }
		          }
		          // The stop flag and status update are checked only when counter is a multiple of
		          // five. A stop request or a STOP_TASK reply ends the troll here without sending
		          // the final status.
		          if(!skipped && counter % 5 == 0) 
		          {
		            if (mStopTrollThread.getState ()) 
				    {
				      return;
				    } 
				    else 
				    {
				      iUpdateStatus = updateStatus(status);
				      if (iUpdateStatus == STOP_TASK)
				        return;
		            }
		          }
		          counter++;
		
		        }
		      }
		
		
		    }
		
		    // The final status sets the current count to the maximum and the remaining time to
		    // zero, so the task shows as complete.
		    status.setMaxItemCount(totalFiles);
		    status.setCurItemCount(totalFiles);
		    status.setTimeRemaining(0);
		    status.setElapsedTime(Calendar.getInstance().getTime().getTime()/1000 - mStartTime);
		    updateStatus(status);
	   }

	   
	   public int updateStatus (Status inStatus) throws SixDegreesException 
	   {
		    return super.updateStatus(inStatus);
	 }
	  
	 
	 /**
	  * Task id and name are always overwritten, so every status sent through here belongs to the
	  * trolling task.
	  */
	 private int updateTrollStatus(FileAgentStatus inStatus) throws SixDegreesException 
	 {
		 	
		 	// always set these fields (this is trolling task) regardless
		 	inStatus.setTaskId(FileAgentWin.mTaskID);
		    inStatus.setTaskName(FileAgentWin.mTaskName);
		    
		    return super.updateStatus(inStatus);
	 }
	 
	 
}
