package com.obnetia.file;

import com.obnetia.SixDegreesException;
import com.obnetia.agent.FilesystemAgent;
import com.obnetia.event.AddEvent;
import com.obnetia.event.BaseListener;
import com.obnetia.event.EventManager;
import com.obnetia.event.FileTrollingDoneEvent;
import com.obnetia.event.GetFullLegendData;
import com.obnetia.event.InstantiateFile;
import com.obnetia.event.OpenEvent;
import com.obnetia.event.ResolveFileNoun;
import com.obnetia.sixdegrees.JNIService;
import com.obnetia.sixdegrees.URL.URLGenerator;
import com.obnetia.sixdegrees.datastore.FullLegendData;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.FileInstance;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * FileAgent class which provides services to "troll" the local file system
 * 
 * <p>Title: Six Degrees</p>
 * 
 * <p>Class: FileAgent</p>
 * 
 * <p>Description: A super class which provides services to "troll" the local file system</p>
 */
public class 
FileAgent 
        extends FilesystemAgent
        implements BaseListener
{
// ------------------------------  CLASS VARIABLES   ----------------------------------
    
    /** The category for logging */
    static Category mLog = 
        Category.getInstance("com.obnetia.file.FileAgent");
    
	 /**
	  * Number of 100 ms waits that a ResolveFileNoun request makes for a missing file before it
	  * fails. 30 tries give about 3 seconds.
	  */
	 private static final int mMaxTry   = 30;

    /**
     * Attribute bit masks in the form getFileAttributes answers. They are tested with &, and
     * HIDDEN | SYSTEM gives 0x00000006.
     */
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

  private boolean mFatalError = false;
  /**
   * Start time of the current troll in seconds since the epoch. FileTrollThread sets it.
   */
  long mStartTime = 0;

  /**
   * Task id used for the status record and for getAgentTaskState.
   */
  static final String mTaskID = "troll";
  static final String mTaskName = "Adding Files";
  /**
   * If a folder has more entries than this, the legend gets no siblings at all. The count includes
   * subfolders and hidden files.
   */
  private int mMaxNumberOfFiles = 200;

  /**
   * The current troll thread, or null when none is running. Only startTrolling and stopTrolling
   * change it, and both hold the agent lock.
   */
  private FileTrollThread mTrollThread = null;
  /**
   * Shared stop flag. stopTrolling sets it and startTrolling clears it. The troll thread reads it
   * through getState.
   */
  InterruptBoolean mStopTrollThread = new InterruptBoolean(false);
  Timer mFileSyncer = null;
  EventManager mEventManager;
  /**
   * Filled through addRecentFiles with folder keys and file name values. The sync task clears it
   * before each run and reads it afterwards.
   */
  protected Hashtable mRecentFiles = new Hashtable();
    
// ---------------------------------    METHODS    --------------------------------------
    
    /**
     * Constructor for the FileAgent 
     */
    public FileAgent()
    {
        super("com.obnetia.file.FileAgent");
        
    }
    
	public void addRecentFiles (String key, String value)
	{
		// Hashtable rejects a null key or value with a NullPointerException. A second file for the
		// same folder key replaces the first.
		mRecentFiles.put (key, value); 
	}
    
    /**
     * Delegates to the superclass
     * 
     * @throws CloneNotSupportedException
     */
    protected Object clone()
            throws CloneNotSupportedException
    {
        return super.clone();
    }
    
    /**
     * Creates an instance of a FileInstance noun
     * 
     * @param the file which needs a file instance noun to represent it
     * @return the file instance noun, representing the file object
     */
    protected FileInstance createFileInstance(File file)
    {
        // Create a FileInstance noun to represent the file
        FileInstance instance = new FileInstance();

        // Set the path and name of this FileInstance
        instance.setPath( file.getAbsolutePath() );
        instance.setName( file.getName() );
        
        // Set the last modified date of this FileInstance 
        // This is also set as the "creation date"
        Date lastModified = new Date(file.lastModified()); 
        // File.lastModified answers 0 for a file that is missing or unreadable, so the date is
        // then the epoch.
        instance.setLastModified(lastModified); 
        // java.io.File offers no creation time, so the modification date is stored for both.
        instance.setCreationDate(lastModified);
        
        // Set the ID of this file to be the URL of the file
        instance.setID( URLGenerator.generateFileURL(file.getAbsolutePath()) );

        // Store the file size
        instance.setSize(new Long(file.length()));
        
        return instance;
    }
    
    /**
     * What to do on shutdown
     */
	public void deinit ()
	{
		// The listener is removed first, so no further events reach the agent while it shuts down.
		if (mEventManager != null)
			mEventManager.removeEventListener (this);
	
		// stopTrolling() checks whether the agent is trolling at all
		stopTrolling ();
		
		// Cancelling stops the periodic sync task. A task that is already running is allowed to
		// finish.
		if (mFileSyncer != null)
			mFileSyncer.cancel ();
	}
    
    /**
     * Delete a file
     * 
     * @param noun the file to delete
     * @throws SixDegreesException if the file could not be opened
     */
    public void delete(BaseNoun noun)
            throws SixDegreesException
    {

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
			// Without native methods the legend is left untouched.
			return;
		}
		
	   long startTime = System.currentTimeMillis();
       if( hasTrolled() ) 
        {    
            BaseNoun activeNoun = inGetFullLegendData.getInSourceNoun ();
       
            if (activeNoun == null)
            {
                // A missing source noun is reported with implementation severity, not as a user
                // error.
                SixDegreesException e = new SixDegreesException ("com.obnetia.FileAgent", "errNoSourceNoun",
                                    "Source noun cannot be NULL.");
                e.setSeverity (SixDegreesException.kSeverity_Implement); 		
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
                	// A null ID is not rejected here. Only a non-null ID with another scheme ends
                	// the request.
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
                	 // A null path also returns here, which keeps the path handling below away
                	 // from null.
                	 return;
                }
                mLog.debug("#####: winfileagent: activeNoun file path = " + activeNounFI.getPath());
                mLog.debug("#####: winfileagent: activeNoun file id = " + activeNounFI.getID());
                try 
                {
                    // create a fileinstance from the path but remove the filename
                    // then list the files in the folder
                    String path = activeNounFI.getPath();
                    // Cuts the name off the end of the path, so "C:\docs\a.txt" with the name
                    // "a.txt" gives "C:\docs\". If the name is absent, lastIndexOf answers -1 and
                    // substring throws. The catch below handles that.
                    String folderPath = 
                        path.substring(0,path.lastIndexOf(activeNounFI.getName()));
                    String lastFolderName = null;
                    File dir = new File(folderPath);
                    if(dir.isDirectory()) 
                    {
                         lastFolderName = dir.getName();
                        File[] files = dir.listFiles();
                        if(files == null) files = new File[0]; // a folder that cannot be listed has no siblings to show
                        boolean tooMany = false;
                        // When tooMany is set, the loop below runs zero times.
                        if(files.length > mMaxNumberOfFiles) tooMany = true;
                        for(int i=0;i<files.length && !tooMany;i++) 
                        {
                            // Only plain files without the HIDDEN or SYSTEM bits are listed.
                            // Because this class's getFileAttributes answers 0, every plain file
                            // passes here.
                            File fileToAdd = files[i];
	                        // make sure that this is a file and not a hidden or system file
	                        if(fileToAdd.isFile() && 
	                            (( getFileAttributes(fileToAdd.getAbsolutePath()) & ( kFILE_ATTRIBUTE_HIDDEN | kFILE_ATTRIBUTE_SYSTEM ) )==0)) 
	                        {
	                            FileInstance fi = createFileInstance (fileToAdd);
	                            
	                            
	                            // The entry with the active noun's name replaces the active noun
	                            // and keeps its relation, so the legend shows the size and dates
	                            // read from disk. The name match is case sensitive.
	                            if(fi.getName().equals(activeNounFI.getName())) 
	                            {
	                                fi.addRelation(activeNounFI.getRelation());
	                                activeNounFI = fi;
	                                legend.setActiveNoun(activeNounFI);
	                            }
	                            else 
	                            {    
	                                // Every other sibling is tagged with the name of its folder.
	                                fi.addRelation("In Folder: "+lastFolderName);
	                                legend.addFileToList(fi);
	                            }
	                        }
                        }
                    }    
                }
	            catch (StringIndexOutOfBoundsException e) 
	            {
	                // Only logged. The legend keeps whatever was added before the failure.
	                SixDegreesException.mLog.error("FileAgentWin: StringIndexOutofBounds. file name = " + activeNounFI.getName() +
	                "file path = " + activeNounFI.getPath());
	            }
            }    
        
    }
    
    // The early returns above skip this timing log.
    long endTime = System.currentTimeMillis();
    mLog.debug ("+++++: fileagentWin round trip takes = " + (endTime-startTime) + " ms.");
    

}

	/**
	 *   Instantiate File
	 *   @param InstantiateFile - file to instantiate
	 */
	public void doEvent (InstantiateFile inInstantiateFile) throws SixDegreesException
	{
		// Before the first troll the event is ignored and mOutFile stays as it was.
		if( hasTrolled())
		{
			File resultFile = null;
			try
			{
				// instantiateFile answers null when the URL cannot be decomposed, so mOutFile can
				// be null without an exception being thrown.
				resultFile = instantiateFile(inInstantiateFile.mInFileInstance);
				inInstantiateFile.mOutFile = resultFile;
			} 
			catch (SixDegreesException e) 
			{
				Hashtable params = new Hashtable();
				// The "path" parameter holds the file name, not the full path. The original
				// exception is attached as the source below.
				params.put ("path", inInstantiateFile.mInFileInstance.getName ());
				
				SixDegreesException e1 =  new SixDegreesException ("com.obnetia.FileAgent", "errCantInstantiateFile",
										 "Cannot instantiate file : ^path^");
				e1.setParamList (params);
				e1.setSourceException (e);
				e1.setSeverity (SixDegreesException.kSeverity_Implement);
				throw e1;
			}
		}
		
	}

    /**
	 *   Open an File
	 *   @param OpenEvent - file to open
	 */
	public void doEvent (OpenEvent inEvent) throws SixDegreesException
	{
		
		if( hasTrolled() )
		{
			// open itself ignores nouns that are not FileInstance.
			open(inEvent.mNounToOpen);
		}
	}

	public void doEvent (ResolveFileNoun inResolveFileNoun) throws SixDegreesException
	{
		if (hasTrolled ())
		{
			FileInstance fi = inResolveFileNoun.mFileNoun;
			
			// A noun without an ID is refused before any file is touched.
			if (fi.getID () == null)
			{
				SixDegreesException e = new SixDegreesException ("com.obnetia.FileAgentwin", "errNoURlId",
					 "To resolve file noun, a file URL_ID must be provided.");
				e.setSeverity (SixDegreesException.kSeverity_Implement);
				throw e;
		    }
			
			StringBuffer fullPath = new StringBuffer ();
			// decomposeFileURL fills fullPath and answers whether it succeeded. On false the noun
			// is left unchanged and no error is raised.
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
					// Polls every 100 ms, up to mMaxTry times (about 3 seconds), for a file that
					// may still be appearing. The event thread is blocked while it waits.
					while ((countDown < mMaxTry) && (resultFile.exists () == false))
					{
						try 
						{
							Thread.sleep(100);
							countDown++;
						} 
						catch (InterruptedException e) 
						{
							// An interrupt ends the wait with the same not-found error as a
							// timeout.
							Hashtable params = new Hashtable();
							params.put ("path", filePath);
					
							SixDegreesException e1 =  new SixDegreesException ("com.obnetia.FileAgent", "errCantFindFile",
												 "Specified file does not exist : ^path^");
							e1.setParamList (params);
							throw e1; 
						}
					}
					
					// countDown only reaches mMaxTry when the file never appeared.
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
			// The noun's properties are refreshed from disk, and the creation date again equals
			// the modification date.
			fi.setPath (resultFile.getAbsolutePath ());
			fi.setSize (new Long (resultFile.length ()));
			fi.setLastModified (new Date (resultFile.lastModified ()));
			fi.setCreationDate (new Date (resultFile.lastModified ()));
			
		     }
		 }	
	}

    /**
     * Answers true if the other object is equal to this one
     * 
     * @return true if the other object is equal to this one
     */
    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj);
    }
    
    /**
     * Does nothing
     */
    protected void finalize()
            throws Throwable
    {
        
    }

    
    /**
     * Answers the attribute bits (kFILE_ATTRIBUTE_*) of a file; none here
     * 
     * @param name the path of the file
     * @return the attributes of the file
     */
    public int getFileAttributes(String name)
    {
        // Because this answers 0, the hidden and system filters remove nothing unless a subclass
        // overrides it.
        return 0;
    }
    
    /**
     * Get the full fledged noun.  This method is called to tell the agent to 
     * get the entire amount of information which it can about a noun.  It is 
     * not guaranteed that this will be a "deep" retrieval.
     * 
     * @param obj the noun to get information about
     * @throws SixDegreesException if an error occurs
     */
    public void getFullNoun(BaseNoun obj)
        throws SixDegreesException
    {
        
    }

    /**
     * Get the priority of this task.  High numbers implies a high priority
     * with zero being the highest which has special meaning for internal tasks.
     * 
     * @return the priority of this task
     */
	public int getPriority (java.lang.Class inEventClass)
	{
		 try
		 {	
	     	// GetFullLegendData and its subclasses get -1 and every other event gets -30000. Under
	     	// the rule above that higher numbers mean higher priority, legend requests come first.
	     	Class p =  Class.forName ("com.obnetia.event.GetFullLegendData");
	     	if (p.isAssignableFrom (inEventClass))
	        	return -1; 
		 }
		 catch (ClassNotFoundException e)
		 {
		 	 // Only logged. The default priority is still returned.
		 	 SixDegreesException.mLog.fatal (" You are missing a basic class ", e);
		 }
	     return -30000; 
	}

    /**
     * Puts the files changed since the given time into the recent files 
     * (addRecentFiles); none here
     */
    public void getRecentFiles(int year, int month, int day,
                               int hour, int minute, int second)
    {
    }
    
    /**
     * Get the status of this agent.  For general goodie detection.
     * 
     * @return the Vector for the status of this agent
     * @throws SixDegreesException if an error occurs generating the status
     */
    Vector getStatusReport()
        throws SixDegreesException
    {
        return super.getStatus();
    }
    
	protected void handleNewTaskRequest (String task_id, int task_state)
		 throws SixDegreesException
	{
		// Only START_TASK is acted on. Any running troll is stopped first, so a start request
		// always begins a new troll.
		if (task_state == START_TASK)
		{
			mLog.info (" HANDLING NEW TASK REQUEST TO START TROLLING: " + task_id + "," + task_state);
			// stopTrolling clears mTrollThread, which is why startTrolling creates a new thread.
			// The old thread then sees itself as stopped through getState.
			stopTrolling ();
			startTrolling ();
		}
		
		// don't allow all the other running states to be handled.
		
	}
    
    /**
     * Answers the hashcode of this object
     * 
     * @return the hashcode of this object
     */
    @Override
    public int hashCode()
    { 
        return super.hashCode(); 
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
		// When the URL cannot be decomposed, the result is null and no error is raised.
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
    
    
    /**
     * Move the memory resident object to a destination
     * 
     * @param dest the destination of the object
     * @throws SixDegreesException if the file could not be opened
     */
    public void move(BaseNoun ref, String dest)
            throws SixDegreesException
    {
        
    }
    
    /**
     * Open the object in the corresponding application
     * 
     * @param noun the noun to open as a file
     * @throws SixDegreesException if the file could not be opened
     */
	public void open (BaseNoun inNounToOpen) throws SixDegreesException
	{
		
		// Nouns that are not files, and any request made before the first troll, are ignored
		// without an error.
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
			    // A path starting with "http" in any case skips the readability check.
			    boolean bIsHttp = (path.toLowerCase().startsWith("http")) ? true : false;
				if (fileToOpen.canRead () || bIsHttp)
				{
					// The open runs on its own thread, so the caller does not wait. Errors from
					// that thread are only logged.
					OpenFileThread t = new OpenFileThread (this);
					t.setFile ((FileInstance) inNounToOpen);
					t.start ();
				}
				else
					throw new SixDegreesException ("Failed to open file : " + path, null);
			}
		 }
			
	}

    /**
     * Open a file in its application; nothing here
     * 
     * @param shFileName the path of the file to open
     * @throws SixDegreesException if the file could not be opened
     */
    public void openFile(String shFileName)
            throws SixDegreesException
    {
    }
    
    /**
     * Sets an agent task state
     * @param agentItemUrl the URL of the item to stop processing
     * @param state the state to set that agent to
     */
    public boolean setAgentTaskState(String agentItemUrl, int state)
            throws SixDegreesException
    {
        int change = 0;
        
        // Set the state for the agent task
        return super.setAgentTaskState(agentItemUrl, state);
    }
    
	public synchronized void startTrolling () throws SixDegreesException
	{
		// A call made while a troll thread exists does nothing. The property and the stop flag are
		// reset before start, so the new thread never reads a stale stop.
		if (mTrollThread == null)
		{
            setProperty ("TrollComplete", new Boolean (false));
			mStopTrollThread.setState (false);
			mTrollThread = new FileTrollThread (this);
			mTrollThread.start ();
		}
	}

	synchronized void stopTrolling()
	{
		// The thread is not joined. It keeps running until it next reads the stop flag.
		if (mTrollThread != null)
		{
			mStopTrollThread.setState (true);
			synchronized (mTrollThread)
			{
				mTrollThread = null;
			}
		}
	}
    
    /**
     * Sync the noun
     * 
     * @param referenceDate the reference date to sync against
     * @throws SixDegreesException if an error occurs
     */
    public void sync(Date referenceDate)
            throws SixDegreesException
    {
        
    }
    
    /**
     * Convert a volatile noun into a File object
     * 
     * @param obj the noun which needs a file representation
     * @throws SixDegreesException if an error occurs
     */
    public File toFile(BaseNoun obj)
            throws SixDegreesException
    {
        // Not implemented yet
        throw new SixDegreesException(" FileAgent.toFile() is STUBBED ", null);
    }
    
    /**
     * Answer a string rep of this Object
     * 
     * @return a string representation of this FileAgent
     */
    @Override
    public String toString()
    {
        return super.toString();
    }
    
    /**
     * Immediate execute some test code.  
     * 
     * @throws SixDegreesException exception thrown if this method ever actually 
     * does anything
     */
    public void troll()
        throws SixDegreesException
    {
        // Do nothing if we get a troll request in a FileAgent
    }
    
    /**
     * Add the files of the file system, updating the troll status; nothing here
     * 
     * @throws SixDegreesException if a file could not be added
     */
    void trollFolders()
        throws SixDegreesException
    {
    }

	 /**
	  * Runs trollFolders once and keeps a status record for the run. After a complete run it sets
	  * TrollComplete, records LastFileSyncDate and schedules the recurring sync.
	  */
	 public static class FileTrollThread extends java.lang.Thread
	 {
		  private final FileAgent agent;

		  
		  public FileTrollThread (FileAgent agent)
		  {
		    this.agent = agent;
		  }

		  public void run() 
		  {
		   		
		   		// only run when native methods are available
		   		if( !JNIService.usingNativeMethods() ) 
			    {
			    	return;
			    }
		   		
		        // Cleared for each run. The finally block uses it to decide whether to delete the
		        // status record.
		        agent.mFatalError = false;

		        FileAgentStatus status = new FileAgentStatus();
		        try 
		        {
		          // Any status left by an earlier run is removed first. A failure here is only
		          // logged.
		          agent.deleteStatus(status);
		        } catch(SixDegreesException e) {
		          e.logException("Exception deleting old status");
		        }
		        
		        status.setAgentUrl(agent.getAgentUrl());
		        status.setTaskId(mTaskID);

		        Date startTime = Calendar.getInstance().getTime ();
		        agent.mStartTime = startTime.getTime () / 1000;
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

		          // A stopped run neither marks completion nor schedules the sync.
		          if (agent.mStopTrollThread.getState()) {
		            logMessage += "Interrupted: ";
		          }
		          else
		          {
		            // do not report trolling complete when the task was stopped part way
		            if (agent.getAgentTaskState(mTaskID) != STOP_TASK) 
		            {
		               try
		               {
		            	  agent.setProperty ("TrollComplete", new Boolean (true));
		            	  Date now = Calendar.getInstance().getTime();

		                  // Setting the LastFileSyncDate property in the preferences file.
		                  agent.setProperty("LastFileSyncDate", now);
		                  // The period is 120 * 1000 = 120000 ms, so the sync runs at once and
		                  // then every two minutes.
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
		          // The error is stored in the record, and the finally block keeps the record, so
		          // the failure stays visible in getStatus.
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
		        	// The record is removed only after a run that did not fail.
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

	/**
	 * One thread is made for each open. setFile must be called before start.
	 */
	private static class OpenFileThread extends java.lang.Thread 
	{
		private final FileAgent agent;
		private FileInstance mFile;

		OpenFileThread (FileAgent agent)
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
        		  // A URL that cannot be decomposed opens nothing and logs nothing.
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

	/**
	 * This is an inner class so that getState can read the agent's mTrollThread. Every access to
	 * the flag holds this object's lock.
	 */
	class InterruptBoolean 
	{

	    private boolean state;

	    public InterruptBoolean(boolean initialState) 
	    {

	      this.state = initialState;

	    }//end constructor

	    public synchronized boolean getState() 
	    {

	      // a troll thread that a new troll has replaced is stopped too, though the flag was set back for the new one
	      return state || (Thread.currentThread() instanceof FileTrollThread && Thread.currentThread() != mTrollThread);

	    }//end getState()

	    public synchronized void setState(boolean setTo) 
	    {

	      this.state = setTo;

	    }//end setState

	}//end InterruptBoolean

	/**
	 * Timer task. Each run fires an AddEvent for every visible plain file changed since
	 * LastFileSyncDate, then moves LastFileSyncDate to now.
	 */
	static class syncNewFilesTask extends java.util.TimerTask 
	{
		  private final FileAgent agent;
		  
		  String sItemLabel1, sItemLabel2, sItemLabel3, sItemLabel4;
		  
		  syncNewFilesTask(FileAgent agent) 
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
	        	// Calendar.MONTH is zero based, so a date in March passes 2. HOUR_OF_DAY runs from
	        	// 0 to 23. A missing LastFileSyncDate fails here and the catch below logs it.
	        	myFileInfoCal.setTime(myLastTrollDate);

				// go out and get the recent files
				agent.getRecentFiles(myFileInfoCal.get(Calendar.YEAR), myFileInfoCal.get(Calendar.MONTH), myFileInfoCal.get(Calendar.DAY_OF_MONTH), myFileInfoCal.get(Calendar.HOUR_OF_DAY), myFileInfoCal.get(Calendar.MINUTE), myFileInfoCal.get(Calendar.SECOND));
				
				// now get the results
				myFolders   = agent.mRecentFiles.keys();
				
				// Each key is a folder and each value a file name, so only the last file added for
				// a folder is seen.
				while (myFolders.hasMoreElements()) 
				{
					String folder = (String) myFolders.nextElement();	
					File f = new File(folder);
					
					String fileName = (String) agent.mRecentFiles.get(folder); 
					
					File testFile   = new File(fileName);
					
					 // sanity check...
					if (testFile.exists() && testFile.isFile())
					{
					   
					   // Same hidden and system filter as the legend listing.
					   if ((( agent.getFileAttributes(testFile.getAbsolutePath()) & ( kFILE_ATTRIBUTE_HIDDEN | kFILE_ATTRIBUTE_SYSTEM )) == 0))
					   {
						   FileInstance fileInstance = agent.createFileInstance (testFile);
			 		  	   AddEvent newEvent = new AddEvent (this, fileInstance, false);
						   (agent.mEventManager).fireEvent(newEvent);
					   }
					 }
				}
				// Skipped when anything above throws, so the next run starts from the old date
				// again.
				Date xDate = Calendar.getInstance().getTime();
				
				// Setting the LastFileSyncDate property in the preferences file.
                agent.setProperty("LastFileSyncDate", xDate);  
			}	
			catch (Throwable e) 
			{
				// Throwable is caught because an exception escaping a TimerTask ends the Timer
				// thread and all later syncs.
				SixDegreesException.mLog.error(" Failure while file syncing (could not add new-to-us files to database", e);
			}
	    }
	  } 
}
