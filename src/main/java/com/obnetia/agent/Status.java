package com.obnetia.agent;

import com.obnetia.SixDegreesException;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * A snapshot of the status of an Agent.  For finished and failed tasks, 
 * the status is the final status corresponding to the finished or failed task,
 * and the agent is not planning to make any more updates, so the status remains
 * TASK_FAILED or TASK_FINISHED and the values in it do not change.  Instances of
 * Status are put on the queue for the agent as a result of task.
 * 
 */

public class Status extends Hashtable
{

    // following constants are used as keys by the get and set methods
    private static final String kAgentKey = "AgentUrl";
    /**
     * These strings are the table keys; each getter must use the same key as its setter. Because
     * Status is a public Hashtable, any code can also read or replace these entries by the literal
     * string.
     */
    private static final String kTaskNameKey = "TaskName";
    private static final String kTaskIdKey = "TaskId";
    private static final String kMaxItemCountKey = "MaxItemCount";
    private static final String kCurItemCountKey = "CurItemCount";
    private static final String kTimeRemainingKey = "TimeRemaining";
    private static final String kElapsedTimeKey = "ElapsedTime";
    private static final String kItemLabelKey = "ItemLabel";
    private static final String kItemNameKey = "ItemName";
    private static final String kItemClassKey = "ItemClass";
    private static final String kCancelableKey = "Cancelable";
    private static final String kStartTimeKey = "StartTime";
    private static final String kErrorIdKey = "ErrorId";
    private static final String kErrorPackageKey = "ErrorPackage";
    private static final String kErrorSeverityKey = "ErrorSeverity";
    private static final String kErrorMessageKey = "ErrorMessage";

    /**
     * Last task state requested for this status, or -1 if none was set.
     */

    private int mLastRequestedTaskState = -1;

    /**
     * Equality is Hashtable content equality over the entries only. mLastRequestedTaskState is not
     * compared, so two statuses with the same entries but different task states are equal.
     */
    public boolean equals(Object obj)
    {
        return super.equals(obj);     
    }

    
    /**
     * Returns a String corresponding to the URL of the Agent issuing this status
     */    
    
    public String getAgentUrl()
    {
        // The getters cast without checking. A value of another type stored under a key through
        // the public put makes its getter throw ClassCastException. An unset key returns null.
        return (String) get(kAgentKey);    
    }

    
    /**
     * Returns a Boolean describing whether the current task is cancelable.
     * A task is cancelable by default.  For some tasks, it may never make
     * sense to try to cancel the task, and in that case the task can 
     * indicate that it is not cancelable.
     */
    
    
    public Boolean getCancelable()
    {
        // Returns null, not true, until setCancelable has been called.
        return (Boolean) get(kCancelableKey);    
    }

    
    /**
     * Returns an Integer corresponding to the current count of the item
     * being processed by the agent.  Note that if the task is breeding
     * child agents, the count would reflect how many agents have been 
     * bred, not how many items the agents have processed.
     */    
    
    public Integer getCurItemCount()
    {
        return (Integer) get(kCurItemCountKey);    
    }

    /**
     * Returns a long corresponding to the elapsed time since the task started 
     * (in milliseconds).  This is only available if the Agent could properly
     * estimate the total time remaining.  Note: this should always be the 
     * total elapsed time, not just the elapsed wall time since the status
     * flipped to TASK_PROCESSING after queing.  The value should 
     * include the queue time so that TimeRemaining can be correctly computed
     * to account for the time already spent.
     */
    
    public Long getElapsedTime()
    {
        return (Long) get(kElapsedTimeKey);    
    }
    
    /**
     * If the status last indicated TASK_FAILED, clients can query this method
     * to find the corresponding error ID.
     * 
     * @return a String indicating the error ID corresponding to 
     *         the most recent failure, or null if TASK_FAILED was not the most
     *         recent status.  These IDs are hardcoded LocalBrain messages.
     */
    
    public String getErrorId()
    {
        return (String) get(kErrorIdKey);    
    }

    /**
     * If the status last indicated TASK_FAILED, clients can query this method
     * to find the corresponding error message.
     * 
     * @return a String indicating the error message corresponding to 
     *         the most recent failure, or null if TASK_FAILED was not the most
     *         recent status.
     */    
    public String getErrorMessage()
    {
        return (String) get(kErrorMessageKey);    
    }

    /**
     * If the status last indicated TASK_FAILED, clients can query this method
     * to find the corresponding error package.
     * 
     * @return a String indicating the error package corresponding to 
     *         the most recent failure, or null if TASK_FAILED was not the most recent
     *         status.
     */    
    
    public String getErrorPackage()
    {
        return (String) get(kErrorPackageKey);
    }
    
    /**
     * If the status last indicated TASK_FAILED, clients can query this method
     * to find the corresponding error severity
     * 
     * @return an Integer indicating the severity corresponding to 
     *         the most recent failure, or null if TASK_FAILED was not the most recent
     *         status.
     */    
    
    public Integer getErrorSeverity()
    {
        return (Integer) get(kErrorSeverityKey);
    }
    
    /**
     * Returns a String corresponding to the noun class name of the item
     * being currently processed by the agent.
     *
     */
    
    public String getItemClass()
    {
        return (String) get(kItemClassKey);    
    }

    
    /**
     * Returns a String corresponding to the short display label for the
     * item being processed by the Agent.  This can be displayed in the 
     * Task Panel, and be shown along with a collection of tasks being processed.
     *
     */
    
    public String getItemLabel()
    {
        return (String) get(kItemLabelKey);    
    }
    
    /**
     * Returns a String corresponding to the display name of the item
     * being currently processed by the agent.
     *
     */
    
    public String getItemName()
    {
        return (String) get(kItemNameKey);    
    }

    
    /**
     * Returns an Integer corresponding to the maximum number of items
     * the Agent expects to process.  Note that this may change over
     * as the Agent runs.
     */
    
    public Integer getMaxItemCount()
    {
        return (Integer) get(kMaxItemCountKey);    
    }

    /**
     * Returns the time at which the task started processing (ie. when the
     * status was first set to TASK_PROCESSING, not when it might have first
     * been queued for processing).
     */
    
    public Date getStartTime()
    {
        return (Date) get(kStartTimeKey);    
    }
    
    /**
     * Returns a String corresponding the unique Id of the task to which
     * this status corresponds.  The task Id can be used to pass other 
     * task related to status along the queue (such as AgentStateChangeRequest).
     * Every task must be given a task Id.
     * 
     */
    
    public String getTaskId()
    {
        return (String) get(kTaskIdKey);    
    }
    
    /**
     * Returns a String corresponding to the display name of the task
     * being currently executed by the agent.
     *
     */
    
    public String getTaskName()
    {
        return (String) get(kTaskNameKey);
    }

    
    /**
     * Returns an int corresponding to the last requested task state,
     * or -1 if none was set.
     */
    
    
    int getTaskState()
    {
        // Held in a field, not in the table, so it is not part of equals, hashCode, toString or
        // updateStatus.
        return mLastRequestedTaskState;
    }
    
    /**
     * Returns a long corresponding to the estimate of the amount of 
     * time remaining for the current task (in milliseconds).  This 
     * is only available if the Agent could properly estimate the total
     * time remaining.  If this is available, it should allow the user 
     * interface to display a more complete status indication,
     * either as elapsed vs remaining time, or as items completed
     * vs items remaining.
     */
    
    public Long getTimeRemaining()
    {
        return (Long) get(kTimeRemainingKey);    
    }
    
    /**
     * Hashes only the entries, consistent with equals. The hash changes whenever an entry is set,
     * so a Status must not be updated while it is a key in a hash collection.
     */
    public int hashCode()
    {
        return super.hashCode();
    }
    
    /**
     * Every setter and putAll go through here. Hashtable rejects null keys and values with
     * NullPointerException, so the table never holds null.
     */
    public Object put(Object key, Object value)
    {
        // Other Hashtable calls lock this same object, so holding the lock across remove and put
        // makes the replacement one step for them. With a null value, the old entry is removed
        // before super.put throws, so the key is left unset.
        synchronized (this)
        {
            super.remove(key);
            return super.put(key, value);
        }
    }
    
    /**
     * Copies entry by entry through put under one lock, so other synchronized calls on this status
     * see all of the update or none of it. The lock is reentrant, so the nested put does not
     * block.
     */
    public void putAll(Map t)
    {
        synchronized (this)
        {    
            Iterator elements = t.entrySet().iterator();

            while (elements.hasNext())
            {
                Map.Entry element = (Map.Entry) elements.next();

                put(element.getKey(), element.getValue());
            }  
        }
    }

    /**
     * Sets the agent URL for this status object.  This method is only used
     * by the Agent to set its own URL, and should not be called by other
     * classes which may create Status instances for forwarding to the
     * Agent.
     */
    
    protected void setAgentUrl(String agentUrl)
    {
        // A null URL throws NullPointerException and leaves the agent URL unset.
        put(kAgentKey, agentUrl);
    }
    
    protected void setCancelable(boolean cancelable)
    {
        // Boxed so it can be stored in the table.
        put(kCancelableKey, new Boolean(cancelable));
    }

    protected void setCurItemCount(int curItemCount)
    {
        put(kCurItemCountKey, new Integer(curItemCount));    
    }
    
    protected void setElapsedTime(long elapsedTime)
    {
        put(kElapsedTimeKey, new Long(elapsedTime));    
    }

    protected void setErrorInfo(SixDegreesException se)
    {
        // The failure is logged before any entry is stored. If getID, getPackage or getMessage
        // returns null, put throws and the entries already written stay set.
        se.logException("Error In Agent");
        put(kErrorIdKey, se.getID());
        put(kErrorPackageKey, se.getPackage());
        put(kErrorSeverityKey, new Integer(se.getSeverity()));
        put(kErrorMessageKey, se.getMessage());
    }
    
    protected void setItemClass(String itemClass)
    {
        put(kItemClassKey, itemClass);    
    }
    
    protected void setItemLabel(String itemLabel)
    {
        put(kItemLabelKey, itemLabel);    
    }
    
    protected void setItemName(String itemName)
    {
        put(kItemNameKey, itemName);    
    }
    
    protected void setMaxItemCount(int maxItemCount)
    {
        put(kMaxItemCountKey, new Integer(maxItemCount));    
    }
    
    protected void setStartTime(Date startTime)
    {
        // A null date throws NullPointerException and leaves the start time unset.
        put(kStartTimeKey, startTime);    
    }
    
    protected void setTaskId(String taskId)
    {
        put(kTaskIdKey, taskId);    
    }
    
    protected void setTaskName(String taskName)
    {
        put(kTaskNameKey, taskName);
    }
    
    
    /**
     * Just saves away the task state.
     */
    
    void setTaskState(int taskState)
    {
        // Only the field changes; the table entries and their equality are untouched.
        mLastRequestedTaskState = taskState;
    }
    
    protected void setTimeRemaining(long timeRemaining)
    {
        put(kTimeRemainingKey, new Long(timeRemaining));    
    }
    
    public String toString()
    {
        return super.toString();
    }


    /**
     * Update the status with the values from another status.  This method
     * will preserve that values which have not been replaced, and will
     * overwrite values set in the existing status with any new values.
     * This will reduce the clients reporting current status from having to
     * resubmit unchanged values, since this method will not ovewrite an
     * existing value with null.
     */       
    
    public void updateStatus(Status status)
    {
        // A Status never holds null, so only set values are copied. Keys the source lacks keep
        // their current value here. The task state field is not copied.
        putAll(status);
    }
}
