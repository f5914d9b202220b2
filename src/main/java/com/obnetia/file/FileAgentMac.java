package com.obnetia.file;

import com.obnetia.SixDegreesException;
import com.obnetia.event.AddEvent;
import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.TrollEvent;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * The file agent of every OS but Windows
 * 
 * <p>Title: Six Degrees</p>
 * 
 * <p>Class: FileAgentMac</p>
 * 
 * <p>Description: Trolls the user's home folder in Java, skipping what 
 * MacFileExcluder excludes</p>
 */
public class 
FileAgentMac 
        extends FileAgent
{
    /** The category for logging */
    static Category mLog = 
        Category.getInstance("com.obnetia.fileagent");
    
    /**
     * Constructor for the FileAgentMac: listens to the event manager and
     * syncs the files if a troll completed before
     */
    public FileAgentMac()
    {
        try
        {
            mEventManager = EventManager.getEventManagerSingleton();
            mEventManager.addEventListener(this);
            
            // A daemon timer, so a pending sync never keeps the JVM from exiting.
            mFileSyncer = new Timer(true); //daemon thread
            
            // Start the "sync file" timer up if we've trolled before.
            if (hasTrolled())
            {
                // The first sync runs at once (delay 0), then every 120 * 1000 ms, which is two
                // minutes. Without a completed troll, no sync is scheduled here.
                mFileSyncer.schedule(new syncNewFilesTask(this), 0, (120 * 1000));
            }
        }
        catch (NoEventManagerException e)
        {
            // Here mFileSyncer was never created, and the agent does not listen for events.
            SixDegreesException.mLog.error("Cannot Create Event Manager", e);
        }
        catch (SixDegreesException e)
        {
            e.logException("Cannot get \"troll completed\" property");
        }
    }
    
    /**
     * Troll the user's home folder
     * 
     * @param inTrollEvent the request to troll
     * @throws SixDegreesException if the troll could not be started
     */
    public void doEvent(TrollEvent inTrollEvent)
            throws SixDegreesException
    {
        mLog.info("About to troll the home folder " + home());
        // The stop comes first so that a new troll begins from a stopped state rather than
        // alongside one still running.
        stopTrolling();
        startTrolling();
    }
    
    /**
     * Answers kFILE_ATTRIBUTE_HIDDEN for what MacFileExcluder excludes
     * 
     * @param name the path of the file (of a folder, ending with "/")
     * @return the attributes of the file
     */
    public int getFileAttributes(String name)
    {
        // The folder paths given here end with "/". That is how a folder is told apart from a file
        // of the same name.
        MacFileExcluder excluder = new MacFileExcluder(home(), null);
        return excluder.shouldExclude(name) ? kFILE_ATTRIBUTE_HIDDEN : 0;
    }
    
    /**
     * Puts the files of the home folder changed since the given time into 
     * the recent files
     */
    public void getRecentFiles(int year, int month, int day,
                               int hour, int minute, int second)
    {
        // Calendar months are zero-based, so month 0 is January. The time is read in the default
        // time zone.
        Calendar since = new GregorianCalendar(year, month, day, hour, minute, second);
        Vector files = new Vector();
        listFiles(new File(home()), since.getTime().getTime(), files);
        for (int i = 0; i < files.size(); i++)
        {
            String path = ((File) files.elementAt(i)).getPath();
            // The same path is passed as both arguments.
            addRecentFiles(path, path);
        }
    }
    
    /**
     * The user's home folder
     * 
     * @return the path of the home folder
     */
    private String home()
    {
        return new File(System.getProperty("user.home")).getAbsolutePath();
    }
    
    /**
     * Collects the files under a folder changed since a time, leaving out
     * the excluded ones
     * 
     * @param folder the folder to walk
     * @param since the time in milliseconds
     * @param files the files found
     */
    private void listFiles(File folder, long since, Vector files)
    {
        File[] list = folder.listFiles();
        // listFiles gives null for an unreadable folder, and the loop then does nothing. Setting
        // mStopTrollThread ends the walk early and leaves a partial list.
        for (int i = 0; list != null && i < list.length && !mStopTrollThread.getState(); i++)
        {
            File f = list[i];
            // An excluded folder is skipped with everything under it. Entries that are neither
            // folder nor file are ignored.
            if (f.isDirectory() && getFileAttributes(f.getPath() + "/") == 0)
            {
                listFiles(f, since, files);
            }
            else if (f.isFile() && getFileAttributes(f.getPath()) == 0 && f.lastModified() >= since)
            {
                files.add(f);
            }
        }
    }
    
    /**
     * Open a file with the desktop's opener
     * 
     * @param shFileName the path of the file to open
     * @throws SixDegreesException if the opener could not be run
     */
    public void openFile(String shFileName)
            throws SixDegreesException
    {
        // Any os.name starting with "Mac" uses "open". Every other system uses "xdg-open".
        String opener = System.getProperty("os.name").startsWith("Mac") ? "open" : "xdg-open";
        try
        {
            // The array form passes the path as one argument, so spaces in it are not split. exec
            // does not wait for the opener to finish.
            Runtime.getRuntime().exec(new String[] { opener, shFileName });
        }
        catch (IOException e)
        {
            throw new SixDegreesException("Failed to open file : " + shFileName, e);
        }
    }
    
    /**
     * Add the files of the home folder, updating the troll status
     * 
     * @throws SixDegreesException if a file could not be added
     */
    void trollFolders()
        throws SixDegreesException
    {
        // The status reads "Initializing" while the whole home folder is walked, before any count
        // is known.
        FileAgentStatus status = new FileAgentStatus();
        status.setAgentUrl(getAgentUrl());
        status.setTaskId(mTaskID);
        status.setTaskName(mTaskName);
        status.setCancelable(true);
        status.setItemLabel("Initializing");
        updateStatus(status);
        
        Vector files = new Vector();
        listFiles(new File(home()), 0, files);
        status.setItemLabel("Adding: ");
        // The maximum can only be set once the walk has finished.
        status.setMaxItemCount(files.size());
        
        for (int i = 0; i < files.size(); i++)
        {
            File fileToAdd = (File) files.elementAt(i);
            status.setItemName(fileToAdd.getName());
            // The count is zero-based: it is the number of files added before this one. The last
            // update below sets it to the total.
            status.setCurItemCount(i);
            // Elapsed time is in seconds, so mStartTime must hold seconds too. Otherwise the page
            // shows a negative value.
            status.setElapsedTime(Calendar.getInstance().getTime().getTime()/1000 - mStartTime);
            // Checked before each add. A stop keeps the files already added and skips the final
            // status.
            if (mStopTrollThread.getState() || updateStatus(status) == STOP_TASK)
            {
                return;
            }
            
            try
            {
                mEventManager.fireEvent(new AddEvent(this, createFileInstance(fileToAdd), false));
            }
            catch (EventException e)
            {
                SixDegreesException e1 = e.getMostSevereError();
                // Only a fatal error ends the troll. Lesser errors are logged and the next file is
                // tried.
                if (e1.getSeverity() >= SixDegreesException.kSeverity_Fatal)
                    throw e1;
                e.logException("Error during file trolling");
            }
        }
        
        // The final report shows the current count equal to the maximum and no time remaining.
        status.setCurItemCount(files.size());
        status.setTimeRemaining(0);
        status.setElapsedTime(Calendar.getInstance().getTime().getTime()/1000 - mStartTime);
        updateStatus(status);
    }
}
