package com.obnetia.file;

import com.obnetia.SixDegreesException;
import com.obnetia.agent.FilesystemAgent;
import com.obnetia.event.BaseListener;
import com.obnetia.sixdegrees.URL.URLGenerator;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.FileInstance;

import java.io.File;
import java.util.Date;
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
    
// ---------------------------------    METHODS    --------------------------------------
    
    /**
     * Constructor for the FileAgent 
     */
    public FileAgent()
    {
        super("com.obnetia.file.FileAgent");
        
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
        long lastMod = file.lastModified();
        Date lastModified = new Date(lastMod); 
        instance.setLastModified(lastModified); 
        instance.setCreationDate(lastModified);
        
        // Set the ID of this file to be the URL of the file
        instance.setID( URLGenerator.generateFileURL(file.getAbsolutePath()) );

        // Store the file size
        long size = file.length();
        Long val = new Long(size);
        instance.setSize(val);
        
        return instance;
    }
    
    /**
     * What to do on shutdown
     */
    public void deinit()
    {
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
    public int getPriority(Class noun)
    {
        return -30000;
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
    public void open(BaseNoun obj)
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
}
