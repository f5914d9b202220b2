package com.obnetia.file;

import com.obnetia.SixDegreesException;
import com.obnetia.agent.Status;
import com.obnetia.sixdegrees.servlet.FFServlet;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * FileAgentStatus represents the status that we can report on so that the file
 * agent completion can be checked.
 * 
 * <p>Title: Six Degrees</p>
 * 
 * <p>Class: FileAgentStatus</p>
 * 
 * <p>Description: Represents the file agent status</p>
 */
public final class FileAgentStatus
        extends Status
{
    /**
     * Answers is this agent status the same as the other agent status
     * 
     * @param obj the object to compare this to for equality
     * @return true if this status is the same as the other object
     */
    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj);
    }
    
    /**
     * Set the agent URL for this agent
     * 
     * @param agentUrl the URL of the agent that 
     * this status is for
     */
    @Override
    protected void setAgentUrl(String agentUrl)
    {
        // These overrides are in FileAgent's package, which makes the protected setters callable
        // from FileAgent. Status is in another package.
        super.setAgentUrl(agentUrl);
    }
    
    /**
     * Whether or not this is cancelable
     * 
     * @param cancelable whether or not this is cancelable
     */
    @Override
    protected void setCancelable(boolean cancelable)
    {
        super.setCancelable(cancelable);
    }

    
    /**
     * Set the current item count.  This is the 
     * item that the agent is currently working on
     * 
     * @param curItemCount the current item which 
     * the agent is working on
     */
    @Override
    protected void setCurItemCount(int curItemCount)
    {
        super.setCurItemCount(curItemCount);
    }

    /**
     * Set the elapsed time 
     * 
     * @param elapsedTime the elapsed time
     */
    @Override
    protected void setElapsedTime(long elapsedTime)
    {
        super.setElapsedTime(elapsedTime);
    }

    /**
     * Set if there was an error executing this 
     * agent task
     * 
     * @param errorInfo Exception information about what 
     * threw this error (if any)
     */
    @Override
    protected void setErrorInfo(SixDegreesException errorInfo)
    {
        super.setErrorInfo(errorInfo);
    }



    /**
     * Set the noun type which is being 
     * worked on by the agent
     * 
     * @param itemClass that type that is being worked on 
     * by the agent
     */
    @Override
    protected void setItemClass(String itemClass)
    {
        super.setItemClass(itemClass);
    }
    
    
    /**
     * Set the item label.  This is a friendly 
     * tag for the item being worked on
     * 
     * @param itemLabel the label of the item 
     * being worked on
     */
    @Override
    protected void setItemLabel(String itemLabel)
    {
        super.setItemLabel(itemLabel);
    }
    
    
    /**
     * Set the filename associated with the 
     * item being worked on by the agent
     * 
     * @param itemName the name of the item 
     * which the agent is working on when this 
     * status was generated
     */
    @Override
    protected void setItemName(String itemName)
    {
        super.setItemName(itemName);
    }
    
    
    /**
     * Set the maximum number of items which 
     * the plugin is going to process
     * 
     * @param maxItemCount the number of items 
     * this plugin is going to process if all goes well
     */
    @Override
    protected void setMaxItemCount(int maxItemCount)
    {
        super.setMaxItemCount(maxItemCount);
    }
    
    
    /**
     * Set the time this plugin was started at
     * 
     * @param startTime the date at which this agent started
     */
    @Override
    protected void setStartTime(Date startTime)
    {
        super.setStartTime(startTime);
    }
    
    
    /**
     * Set the task id
     * 
     * @param taskId the id of this task
     */
    @Override
    protected void setTaskId(String taskId)
    {
        super.setTaskId(taskId);
    }
    
    
    /**
     * Set the task name
     * 
     * @param name the name of this task
     * 
     */
    @Override
    protected void setTaskName(String name)
    {
        super.setTaskName(name);
    }



    /**
     * Set the time remaining until this process completes
     * 
     * @param timeRemaining the time remaining for this 
     * agent task to complete
     */
    @Override
    protected void setTimeRemaining(long timeRemaining)
    {
        // Clamp negative values to zero 
        if(timeRemaining < 0)
        {
            // Negative estimates are stored as 0, so -500 becomes 0.
            timeRemaining = 0;
        }
        
        super.setTimeRemaining(timeRemaining);
    }
    
    /**
     * Present the status as a chunk of HTML with a heading
     * and a list of the status entries
     * 
     * @return a string chuck of presentable HTML
     */
    synchronized String toHtml()
    {
        // Synchronized on this status, so the entries are read while no other synchronized method
        // changes them.
        StringBuffer rc = new StringBuffer();
        rc.append( "<b>File Agent Status</b>" );
        
        // Get an iterator
        Set set = entrySet();
        Iterator it = set.iterator();
        
        // Start an HTML list
        rc.append( "<ul>" );

        // Iterate over the entries in the set and append the
        // information to the string buffer
        while(it.hasNext())
        {
            // Get this entry
            Map.Entry entry = (Map.Entry) it.next();
            
            // Set the hash key and object value
            String key = (String) entry.getKey();
            // Keys are cast to String, and any other key type throws ClassCastException.
            Object value = entry.getValue();
            
            // Set the HTML string
            StringBuffer buf = new StringBuffer(); 
            buf.append( "<li>" );
            // Key and value are HTML-escaped because they can carry file names and error text into
            // the page.
            buf.append(FFServlet.escapeHtml(key));
            buf.append( "   :   " );
            // String.valueOf renders a null value as "null".
            buf.append(FFServlet.escapeHtml(String.valueOf(value)));
            String entryStr = buf.toString();
            
            // Append the string
            rc.append(entryStr);
        }
        
        // Finally, end an HTML list
        rc.append( "</ul>" );
        
        // Convert the string buffer to a string
        return rc.toString();
    }
    
    /**
     * Answers the String presentation of this status information
     * 
     * @return the String presentation of this status information
     */
    @Override
    public String toString()
    {
        return super.toString();
    }
}
