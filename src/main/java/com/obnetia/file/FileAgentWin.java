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

public final class FileAgentWin extends FileAgent implements BaseListener
{
	 private static final boolean debug = true;
	 private static final int mMaxTry   = 30;
    
    
    static org.apache.log4j.Category mLog = org.apache.log4j.Category.getInstance ("com.obnetia.fileagent");

    public  static final int kFILE_ATTRIBUTE_READONLY      = 0x00000001; /* winnt */
    public  static final int kFILE_ATTRIBUTE_HIDDEN        = 0x00000002; /* winnt */
    public  static final int kFILE_ATTRIBUTE_SYSTEM        = 0x00000004; /* winnt */

    public  static final int kFILE_ATTRIBUTE_DIRECTORY     = 0x00000010; /* winnt */
    public  static final int kFILE_ATTRIBUTE_ARCHIVE       = 0x00000020; /* winnt */
    public  static final int kFILE_ATTRIBUTE_ENCRYPTED     = 0x00000040; /* winnt */
    public  static final int kFILE_ATTRIBUTE_NORMAL        = 0x00000080; /* winnt */

    public  static final int kFILE_ATTRIBUTE_TEMPORARY     = 0x00000100; /* winnt */
    public  static final int kFILE_ATTRIBUTE_SPARSE_FILE   = 0x00000200; /* winnt */
    public  static final int kFILE_ATTRIBUTE_REPARSE_POINT = 0x00000400; /* winnt */
    public  static final int kFILE_ATTRIBUTE_COMPRESSED    = 0x00000800; /* winnt */

    public  static final int kFILE_ATTRIBUTE_OFFLINE       = 0x00001000; /* winnt */
    public  static final  int kFILE_ATTRIBUTE_NOT_CONTENT_INDEXED = 0x00002000; /* winnt */

  private FileAgentStatus mCurrentStatus = null;

  private boolean mFatalError = false;
  private long mStartTime = 0;

  private static final String mTaskID = "troll";
  private static final String mTaskName = "Adding Files";
  private int mMaxNumberOfFiles = 200;

  private FileTrollThread mTrollThread = null;
  private InterruptBoolean mStopTrollThread = new InterruptBoolean(false);
  private Timer mFileSyncer = null;
  private EventManager mEventManager;
	private ClassLoader mClassLoader = null;
  protected Hashtable mFolders = new Hashtable();
  protected Hashtable mRecentFiles = new Hashtable();
  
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
         String canonicalPath = f.getCanonicalPath();
         mLog.info(" Canonical path is : " + canonicalPath);
         mLibPath = canonicalPath + java.io.File.separator + "lib";
         mLog.info(" Canonical Library Path is : " + mLibPath);
          
         String libPath = System.getProperty("java.library.path");
         mLog.info ("  java.library.path is set to : " + libPath);
  		 String userdir = System.getProperty("user.dir");
  		 mLog.info ("  user.dir is set to : " + userdir);
  		
  		 mEventManager = EventManager.getEventManagerSingleton ();
  		 mEventManager.addEventListener (this);
  		    
  		 mFileSyncer = new Timer (true); //daemon thread
  		
  		 Boolean bIsTrolCompleted = (Boolean) this.getProperty("TrollComplete");
         
         // Start the "sync file" timer up if we've trolled before.
         if ((bIsTrolCompleted != null) && bIsTrolCompleted.booleanValue ()) {
           mFileSyncer.schedule(new syncNewFilesTask(this), 0, (120 * 1000));
        }
        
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
 
	public void addRecentFiles (String key, String value)
	{
		mRecentFiles.put (key, value); 
	}
	
	protected Object clone () throws CloneNotSupportedException
	{
		return super.clone ();
	}
	
	
	public void deinit ()
	{
		if (mEventManager != null)
			mEventManager.removeEventListener (this);
	
		// stopTrolling() checks whether the agent is trolling at all
		stopTrolling ();
		
	}
	
	
	public void delete (BaseNoun inNoun) throws SixDegreesException
	{
		if(hasTrolled ()) 
		{
			// do nothing for now
		}
	}
	
	
	/**
	 * Extracts the name,path,size,last update Time
	 *  @param GetFullLegendData - holds list of files or the file being highlighted
	 */
	public void doEvent (GetFullLegendData inGetFullLegendData) throws SixDegreesException
	{
		// only run when native methods are available
		if( !JNIService.usingNativeMethods() ) 
		{
			return;
		}
		
	   long startTime = System.currentTimeMillis();
       if( hasTrolled() ) 
        {    
            BaseNoun activeNoun = inGetFullLegendData.getInSourceNoun ();
       
            if (activeNoun == null)
            {
                SixDegreesException e = new SixDegreesException ("com.obnetia.FileAgent", "errNoSourceNoun",
                                    "Source noun cannot be NULL.");
                e.setSeverity (5); 		
                throw e;
            }        	
            FullLegendData legend = inGetFullLegendData.getOutFullLegendData ();
            BaseNoun bn = inGetFullLegendData.getInSourceNoun();
       
            if (bn instanceof FileInstance) 
            {            
            	FileInstance activeNounFI = (FileInstance) inGetFullLegendData.getInSourceNoun();
                String activeNounFIPS = activeNounFI.getPath();
                
                // Only pass local files.
                
                String activeNounFIID = activeNounFI.getID();
                //Do not handle any ID's that don't begin as file noun IDs
                if (activeNounFIID != null && 
                	!activeNounFIID.startsWith("file://")) 
                {
                	return;	
                }
                
                
                // Do not handle "special" FileNoun cases for MAPI
                if (activeNounFIPS == null || 
                	activeNounFIPS.startsWith("outlook_file:/") ||
                    activeNounFIPS.startsWith("OUTLOOKEXPRESS:/") ||
                    activeNounFIPS.startsWith("smtp:") ||
                    activeNounFIPS.startsWith("mailto:") ||
                    activeNounFIPS.startsWith("outlook:/")) 
                {
                	 return;
                }
                mLog.debug("#####: winfileagent: activeNoun file path = " + activeNounFI.getPath());
                mLog.debug("#####: winfileagent: activeNoun file id = " + activeNounFI.getID());
                try 
                {
                    // create a fileinstance from the path but remove the filename
                    // then list the files in the folder
                    String path = activeNounFI.getPath();
                    String folderPath = 
                        path.substring(0,path.lastIndexOf(activeNounFI.getName()));
                    String lastFolderName = null;
                    File dir = new File(folderPath);
                    if(dir.isDirectory()) 
                    {
                         String parentFolder = 
                          folderPath.substring(0,(folderPath.length()-1));
                          int index = parentFolder.lastIndexOf("\\");
                          if(index != -1) 
                          {
                            lastFolderName = 
                                parentFolder.substring(index+1,parentFolder.length());
                          }
                          else 
                          {
                              lastFolderName = parentFolder;
                          }
                        File[] files = dir.listFiles();
                        boolean tooMany = false;
                        if(files.length > mMaxNumberOfFiles) tooMany = true;
                        for(int i=0;i<files.length && !tooMany;i++) 
                        {
                            File fileToAdd = files[i];
	                        // make sure that this is a file and not a hidden or system file
	                        if(fileToAdd.isFile() && 
	                            (( getFileAttributes(fileToAdd.getAbsolutePath()) & 6 )==0)) 
	                        {
	                            FileInstance fi = createFileInstance (fileToAdd);
	                            
	                            
	                            if(fi.getName().equals(activeNounFI.getName())) 
	                            {
	                                fi.addRelation(activeNounFI.getRelation());
	                                activeNounFI = fi;
	                                legend.setActiveNoun(activeNounFI);
	                            }
	                            else 
	                            {    
	                                fi.addRelation("In Folder: "+lastFolderName);
	                                legend.addFileToList(fi);
	                            }
	                        }
                        }
                    }    
                }
	            catch (StringIndexOutOfBoundsException e) 
	            {
	                SixDegreesException.mLog.error("FileAgentWin: StringIndexOutofBounds. file name = " + activeNounFI.getName() +
	                "file path = " + activeNounFI.getPath());
	            }
            }    
        
    }
    
    long endTime = System.currentTimeMillis();
    mLog.debug ("+++++: fileagentWin round trip takes = " + (endTime-startTime) + " ms.");
    

}



	
	/**
	 *   Instantiate File
	 *   @param InstantiateFile - file to instantiate
	 */
	public void doEvent (InstantiateFile inInstantiateFile) throws SixDegreesException
	{
		if( hasTrolled())
		{
			File resultFile = null;
			try
			{
				resultFile = instantiateFile(inInstantiateFile.mInFileInstance);
				inInstantiateFile.mOutFile = resultFile;
			} 
			catch (SixDegreesException e) 
			{
				Hashtable params = new Hashtable();
				params.put ("path", inInstantiateFile.mInFileInstance.getName ());
				
				SixDegreesException e1 =  new SixDegreesException ("com.obnetia.FileAgent", "errCantInstantiateFile",
										 "Cannot instantiate file : ^path^");
				e1.setParamList (params);
				e1.setSourceException (e);
				e1.setSeverity (5);
				throw e1;
			}
		}
		
	}
	
    public void doEvent (LoadFileAgentLibraries inEvent) throws SixDegreesException
    {
    	 loadLibraries();
    }
    
    public void doEvent (LocalBrainAliveEvent inEvent) 
    {
    	mLog.info("The File Agent has received the LocalBrainAliveEvent");
    	if ( mNotifier == null) 
    	{
    		mNotifier = new LegendNotifier();
    	}
    	
    	mNotifier.notifyLegend();
    	
    }
    
    /**
	 *   Open an File
	 *   @param OpenEvent - file to open
	 */
	public void doEvent (OpenEvent inEvent) throws SixDegreesException
	{
		
		if( hasTrolled() )
		{
			open(inEvent.mNounToOpen);
		}
	}
	
	public void doEvent (ResolveFileNoun inResolveFileNoun) throws SixDegreesException
	{
		if (hasTrolled ())
		{
			FileInstance fi = inResolveFileNoun.mFileNoun;
			
			if (fi.getID () == null)
			{
				SixDegreesException e = new SixDegreesException ("com.obnetia.FileAgentwin", "errNoURlId",
					 "To resolve file noun, a file URL_ID must be provided.");
				e.setSeverity (5);
				throw e;
		    }
			
			StringBuffer fullPath = new StringBuffer ();
			boolean returnCode = URLGenerator.decomposeFileURL (fi.getURL (), fullPath);
			
			if (returnCode)
			{
				String filePath = fullPath.toString ();
				File resultFile = new File(filePath);
			
				// while we are at it, lets see if the file exists -- throw exception if it does not.
				if (resultFile.exists () == false)
				{
					// wait briefly for the file to appear
					int countDown = 0;
					while ((countDown < mMaxTry) && (resultFile.exists () == false))
					{
						try 
						{
							Thread.sleep(100);
							countDown++;
						} 
						catch (InterruptedException e) 
						{
							Hashtable params = new Hashtable();
							params.put ("path", filePath);
					
							SixDegreesException e1 =  new SixDegreesException ("com.obnetia.FileAgent", "errCantFindFile",
												 "Specified file does not exist : ^path^");
							e1.setParamList (params);
							throw e1; 
						}
					}
					
					if (countDown >= mMaxTry)
					{
						Hashtable params = new Hashtable();
						params.put ("path", filePath);
				
						SixDegreesException e =  new SixDegreesException ("com.obnetia.FileAgent", "errCantFindFile",
											 "Specified file does not exist : ^path^");
						e.setParamList (params);
						throw e;
					}
			}
			
			// also update file properties
			fi.setName (resultFile.getName ());
			fi.setPath (resultFile.getAbsolutePath ());
			fi.setSize (new Long (resultFile.length ()));
			fi.setLastModified (new Date (resultFile.lastModified ()));
			fi.setCreationDate (new Date (resultFile.lastModified ()));
			
		     }
		 }	
	}

	public void doEvent (RunFileAgentTest inRunFileAgentTest)	throws SixDegreesException
	{
		 SixDegreesException.mLog.info (" File Agent has received request to run a memory test");
		 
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

         System.setProperty("java.library.path",mLibPath);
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
	
	public native int getFileAttributes (String name);
	
	
	/*
	 *  Adds a folder to the hashtable of folders 
	 */
	public void getFolders (String folder)
	{
		mFolders.put (folder, folder); 
	}
	
	
	public native void getHistoryList ();
	
	
	private void getNewLegendNotifier() 
	{
		if( JNIService.usingNativeMethods() ) 
    	{
    		mNotifier = new LegendNotifier();
    	}
	}
	
	public int getPriority (java.lang.Class inEventClass)
	{
		 try
		 {	
	     	Class p =  Class.forName ("com.obnetia.event.GetFullLegendData");
	     	if (p.isAssignableFrom (inEventClass))
	        	return -1; 
		 }
		 catch (ClassNotFoundException e)
		 {
		 	 SixDegreesException.mLog.fatal (" You are missing a basic class ", e);
		 }
	     return -30000; 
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
	
	protected void handleNewTaskRequest (String task_id, int task_state)
		 throws SixDegreesException
	{
		if (task_state == 1)
		{
			mLog.info (" HANDLING NEW TASK REQUEST TO START TROLLING: " + task_id + "," + task_state);
			stopTrolling ();
			startTrolling ();
		}
		
		// don't allow all the other running states to be handled.
		
	}
	
	
	public int hashCode ()
	{
		return super.hashCode ();
	}

	/**
	 *   Instantiate File
	 *   @param inFileInstance -- the file instance
	 *   @return file created
	 */
	File instantiateFile (FileInstance inFileInstance) throws SixDegreesException
	{
		// verify that the file exists
		StringBuffer fullPath = new StringBuffer ();
		boolean returnCode = URLGenerator.decomposeFileURL (inFileInstance.getURL (), fullPath);
		if (returnCode)
		{
			String filePath = fullPath.toString ();
			File resultFile = new File(filePath);
		
		   // while we are at it, lets see if the file exists
		   if (resultFile.exists () == false)
		   {
		       Hashtable params = new Hashtable();
		       params.put ("path", filePath);
			
		       SixDegreesException e =  new SixDegreesException ("com.obnetia.FileAgent", "errCantFindFile",
							 "Specified file does not exist : ^path^");
		       e.setParamList (params);
		       throw e;
		   }
		   
		   return resultFile;
		
		}
		else	
		  return null;
	
	}
	
	private void loadHistoryList ()
	{
		if ( JNIService.usingNativeMethods() ) {
		
			String jniLibName = "HistoryList";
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
	
	
	/**
	 *   Open a file noun (what operation)
	 *   @param BaseNoun - a base noun
	 */
	public void open (BaseNoun inNounToOpen) throws SixDegreesException
	{
		
		if( inNounToOpen instanceof FileInstance && 
			hasTrolled ())
		{
			String inNounID = inNounToOpen.getURL ();
			String nounType = URLGenerator.determineURLType (inNounID);
			if (nounType.equals ("file://"))
			{
				mLog.info (" Opening file : " + inNounID);
				String path = ((FileInstance) inNounToOpen).getPath ();
				File fileToOpen = new File (path);
			    boolean bIsHttp = (path.toLowerCase().startsWith("http")) ? true : false;
				if (fileToOpen.canRead () || bIsHttp)
				{
					OpenFileThread t = new OpenFileThread (this);
					t.setFile ((FileInstance) inNounToOpen);
					t.start ();
				}
				else
					throw new SixDegreesException ("Failed to open file : " + path, null);
			}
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
//   		      prior to call getRecentFiles()
    	             mRecentFiles.clear();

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
	
	public synchronized void startTrolling () throws SixDegreesException
	{
		if (mTrollThread == null)
		{
            setProperty ("TrollComplete", new Boolean (false));
			mStopTrollThread.setState (false);
			mTrollThread = new FileTrollThread (this);
			mTrollThread.start ();
		}
	}


	private synchronized void stopTrolling()
	{
		if (mTrollThread != null)
		{
			mStopTrollThread.setState (true);
			synchronized (mTrollThread)
			{
				mTrollThread = null;
			}
		}
	}
	
	
	public void sync (java.util.Date lastSyncDate) throws SixDegreesException
	{
		if(hasTrolled ())
		{
			// do nothing for now
		}
	}
	
	public File toFile (BaseNoun inNoun) throws SixDegreesException
	{
		// this really needs to throw an unsupported method exception
		throw new SixDegreesException (" FileAgent.toFile() is STUBBED ", null);
	}

	public String toString ()
	{
		return super.toString ();
	}
	
	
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
		
		    totalFiles     = totalFolders * 2 + countedFiles;
		    counter        = totalFolders * 2;
		    status.setMaxItemCount(totalFiles);
		    status.setCurItemCount(counter);
		    status.setElapsedTime(Calendar.getInstance().getTime().getTime()/1000 - mStartTime);
		
		    if (mStopTrollThread.getState ()) 
		    {
		      return;
		    } 
		
		    iUpdateStatus = updateStatus(status);
		    
		    if (iUpdateStatus == 2)
			  return;
		
		    keys         = mFolders.keys ();
		    status.setItemLabel(sItemLabel3);
		
		    boolean firstPass = true;
		    long previousRemainingTime = -1;
		
		    while (keys.hasMoreElements ()) 
		    {
		      String name3 = (String) keys.nextElement ();
		      
		      if(counter > totalFiles)
		      {
		         totalFiles = counter;
		      }	
		      
		      File f = new File(name3);
		      if (f.exists() && (f.isDirectory() == true)) 
		      {
		        File[] files = f.listFiles ();
		
		        for (int ii = 0; ii < files.length; ii++) 
		        {
		          File fileToAdd = files[ii];
		          boolean skipped = false;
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
		              	   SixDegreesException e1 =  e.getMostSevereError ();
		              	   if (e1.getSeverity () >= 4)
		              	       throw e1;
		              	   e.logException ("Error during file trolling");
		                 }
		              
		                 Date endAdd = Calendar.getInstance().getTime ();
		                 addedFiles++;
		                 totalTime += endAdd.getTime () - startAdd.getTime ();
		                 if( counter % 5 == 0 )
		                 {
		                 	if(addedFiles > countedFiles) countedFiles = addedFiles;
		                 	long tempTime = (long) ((((double)totalTime / (double) addedFiles) * (double) (countedFiles - addedFiles)));
		                 	if(!firstPass) 
		                 	{
		                 	  if(tempTime > previousRemainingTime)
		                 	  {
		                 	 	tempTime = previousRemainingTime;
		                 	  }
		                 	}
		                 	previousRemainingTime = tempTime;
		                 	firstPass    = false;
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
		          if(!skipped && counter % 5 == 0) 
		          {
		            if (mStopTrollThread.getState ()) 
				    {
				      return;
				    } 
				    else 
				    {
				      iUpdateStatus = updateStatus(status);
				      if (iUpdateStatus == 2)
				        return;
		            }
		          }
		          counter++;
		
		        }
		      }
		
		
		    }
		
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
	  
	 
	 private int updateTrollStatus(FileAgentStatus inStatus) throws SixDegreesException 
	 {
		 	
		 	// always set these fields (this is trolling task) regardless
		 	inStatus.setTaskId(FileAgentWin.mTaskID);
		    inStatus.setTaskName(FileAgentWin.mTaskName);
		    
		    return super.updateStatus(inStatus);
	 }
	 
	 
	 public static class FileTrollThread extends java.lang.Thread
	 {
		  private final FileAgentWin agent;

		  
		  public FileTrollThread (FileAgentWin agent)
		  {
		    this.agent = agent;
		  }

		  public synchronized void run() 
		  {
		   		
		   		// only run when native methods are available
		   		if( !JNIService.usingNativeMethods() ) 
			    {
			    	return;
			    }
		   		
		        agent.mFatalError = false;

		        FileAgentStatus status = new FileAgentStatus();
		        try 
		        {
		          agent.deleteStatus(status);
		        } catch(SixDegreesException e) {
		          e.logException("Exception deleting old status");
		        }
		        
		        status.setAgentUrl(agent.getAgentUrl());
		        status.setTaskId(mTaskID);

		        Date startTime = Calendar.getInstance().getTime ();
		        agent.mStartTime = startTime.getTime ();
		        status.setStartTime(startTime);
		        status.setElapsedTime(0);
		        status.setCancelable(true);

		        try {
		          agent.addStatus(status);
		          long startMillis = System.currentTimeMillis();
		          mLog.info("FileTroller Starting Troll now:");
		          agent.trollFolders ();
		          long stopMillis = System.currentTimeMillis();

		          String logMessage = "FileTroller ";

		          if (agent.mStopTrollThread.getState()) {
		            logMessage += "Interrupted: ";
		          }
		          else
		          {
		            // do not report trolling complete when the task was stopped part way
		            if (agent.getAgentTaskState(mTaskID) != 2) 
		            {
		               try
		               {
		            	  agent.setProperty ("TrollComplete", new Boolean (true));
		            	  Date now = Calendar.getInstance().getTime();

		                  // Setting the LastFileSyncDate property in the preferences file.
		                  agent.setProperty("LastFileSyncDate", now);
		                  agent.mFileSyncer.schedule (new syncNewFilesTask (agent), 0, (120 * 1000));
		               }
		               catch (SixDegreesException e1)
		               {
		            	  e1.logException ("Error trolling folders");
		               }
		            }
		          
		            logMessage += "Finished Troll: ";
		          }
		          mLog.info(logMessage + (stopMillis - startMillis) + " ms.");

		          // notify listeners that the file trolling is done
		          (agent.mEventManager).fireEvent(new FileTrollingDoneEvent(this));
		        } catch (SixDegreesException e) {
		          // mark this agent as dead; the status is then kept instead of deleted
		          agent.mFatalError = true;
		          status.setErrorInfo(e);
		          try {
		            agent.updateStatus(status);
		          } catch (SixDegreesException e2) 
		          {
		        	  // error during status update, just log it and ignore
		              e2.logException("Exception updating status");
		          }
		        } finally {
		          try {
		        	if( !agent.mFatalError )
		        	{
		        		agent.deleteStatus(status);
		        	    status = null;
		        	}    
		          } catch (SixDegreesException e1) {
		              e1.logException (" The internal status table for the Outlook Agent is in a bad state ");
		          }
		        }
		   }
	 	
	 }

	private static class OpenFileThread extends java.lang.Thread 
	{
		private final FileAgentWin agent;
		private FileInstance mFile;

		OpenFileThread (FileAgentWin agent)
		{
			this.agent = agent;
			mFile = null;
		}
		
		public void run()
		{
			// only run when native methods are available
			if( !JNIService.usingNativeMethods() ) 
		    {
		    	return;
		    }
			
			long startTime = System.currentTimeMillis();
			mLog.info ("File Agent wants to open a SYSTEM FILE: " + mFile.getID ());
			if (mFile != null)
			{
        		StringBuffer fullPath = new StringBuffer ();
        		boolean returnCode = URLGenerator.decomposeFileURL (mFile.getURL (), fullPath);
                 // go get the url key info
        	    try 
        	    { 
        		  if (returnCode)
        		    agent.openFile (fullPath.toString ());
        		} 
        	    catch (SixDegreesException e)
        		{
        	    	e.logException ("Error opening file " + fullPath);
        		}
			}
			else
				mLog.error ("File Agent wanted to open an SYSTEM FILE but it failed (NULL ATTACHMENT");
		
			long endTime = System.currentTimeMillis();
			mLog.info("File Agent opened the file: " + (endTime-startTime) + " ms.");
		}
		
		void setFile (FileInstance inFile) 
		{
			mFile = inFile;
		}
	}

	private class InterruptBoolean 
	{

	    private boolean state;

	    public InterruptBoolean(boolean initialState) 
	    {

	      this.state = initialState;

	    }//end constructor

	    public synchronized boolean getState() 
	    {

	      return state;

	    }//end getState()

	    public synchronized void setState(boolean setTo) 
	    {

	      this.state = setTo;

	    }//end setState

	}//end InterruptBoolean

	static class syncNewFilesTask extends java.util.TimerTask 
	{
		  private final FileAgentWin agent;
		  
		  String sItemLabel1, sItemLabel2, sItemLabel3, sItemLabel4;
		  
		  syncNewFilesTask(FileAgentWin agent) 
		  {
		    sItemLabel1 = "Counting Files In: ";
		    sItemLabel2 = "Adding Files In: ";
		    sItemLabel3 = "Adding: ";
		    sItemLabel4 = "Sub-Directory: ";
		    
		    this.agent = agent;
		  }

	      public void run() 
	      {
			// only run when native methods are available
	      	if( !JNIService.usingNativeMethods() ) 
		    {
		    	return;
		    }
	
	      	try 
			{
				// get rid of what's in there already
				agent.mRecentFiles.clear();
				
				Enumeration   myFolders        = null;
				
	//			 last modification date and time range for trolling...
	            Date myLastTrollDate = (Date) agent.getProperty("LastFileSyncDate");

	        	Calendar myFileInfoCal = new java.util.GregorianCalendar();
	        	myFileInfoCal.setTime(myLastTrollDate);

				// go out and get the recent files
				agent.getRecentFiles(myFileInfoCal.get(Calendar.YEAR), myFileInfoCal.get(Calendar.MONTH), myFileInfoCal.get(Calendar.DAY_OF_MONTH), myFileInfoCal.get(Calendar.HOUR_OF_DAY), myFileInfoCal.get(Calendar.MINUTE), myFileInfoCal.get(Calendar.SECOND));
				
				// now get the results
				myFolders   = agent.mRecentFiles.keys();
				
				while (myFolders.hasMoreElements()) 
				{
					String folder = (String) myFolders.nextElement();	
					File f = new File(folder);
					
					String fileName = (String) agent.mRecentFiles.get(folder); 
					
					File testFile   = new File(fileName);
					
					 // sanity check...
					if (testFile.exists() && testFile.isFile())
					{
					   
					   if ((( agent.getFileAttributes(testFile.getAbsolutePath()) & ( kFILE_ATTRIBUTE_HIDDEN | kFILE_ATTRIBUTE_SYSTEM )) == 0))
					   {
						   FileInstance fileInstance = agent.createFileInstance (testFile);
			 		  	   AddEvent newEvent = new AddEvent (this, fileInstance, false);
						   (agent.mEventManager).fireEvent(newEvent);
					   }
					 }
				}
				Date xDate = Calendar.getInstance().getTime();
				
				// Setting the LastFileSyncDate property in the preferences file.
                agent.setProperty("LastFileSyncDate", xDate);  
			}	
			catch (Throwable e) 
			{
				SixDegreesException.mLog.error(" Failure while file syncing (could not add new-to-us files to database", e);
			}
	    }
	  } 
}
