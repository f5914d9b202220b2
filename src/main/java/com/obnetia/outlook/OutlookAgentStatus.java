package com.obnetia.outlook;

import com.obnetia.SixDegreesException;
import com.obnetia.agent.Status;
import com.obnetia.sixdegrees.servlet.FFServlet;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The OutlookAgentStatus class logs status information about the state of the
 * agent, such as number of files processed, how long it took, etc.
 */
public final class OutlookAgentStatus extends Status implements Serializable
{
    /**
     * Property name carried by the change events from setSampleProperty.
     */
    private static final String
      PROP_SAMPLE_PROPERTY = "SampleProperty";
    private String sampleProperty;
    private PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);

    /**
     * 
     * @param listener PropertyChangeListener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        // Listeners registered here hear only setSampleProperty changes. The Status setters below
        // fire nothing from this class.
        propertySupport.addPropertyChangeListener(listener);
    }

    /**
     * 
     * @return String
     */
    public String getSampleProperty()
    {
        return sampleProperty;
    }

    /**
     * 
     * @param listener PropertyChangeListener
     */
    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        propertySupport.removePropertyChangeListener(listener);
    }

    /**
     * This method exposes the setting of the agent url to outside packages.
     * 
     * @param agenturl String
     */
    protected void setAgentUrl(String agenturl)
    {
        // These overrides only pass the value to Status. The class is final and they are
        // protected, so code outside com.obnetia.outlook cannot call them.
        super.setAgentUrl(agenturl);
    }

    /**
     * This method exposes the setting of the cancelable flag to outside packages.
     * 
     * @param cancelable boolean
     */
    protected void setCancelable(boolean cancelable)
    {
        super.setCancelable(cancelable);
    }

    /**
     * This method exposes the settings of the current item count.
     * 
     * @param itemcount int
     */
    protected void setCurItemCount(int itemcount)
    {
        super.setCurItemCount(itemcount);
    }

    /**
     * This method exposes the elapsed time setting to outside packages.
     * 
     * @param elapsedTime long
     */
    protected void setElapsedTime(long elapsedTime)
    {
        super.setElapsedTime(elapsedTime);
    }

    /**
     * This method exposes the setting of error information as it
     * happens during processing.
     * 
     * @param sdex SixDegreesException
     */
    protected void setErrorInfo(SixDegreesException sdex)
    {
        super.setErrorInfo(sdex);
    }

    /**
     * This method exposes the setting of the item class to outside packages.
     * 
     * @param itemClass String
     */
    protected void setItemClass(String itemClass)
    {
        super.setItemClass(itemClass);
    }

    /**
     * This method exposes the setting of the item label to outside packages.
     * 
     * @param itemLabel String
     */
    protected void setItemLabel(String itemLabel)
    {
        super.setItemLabel(itemLabel);
    }

    /**
     * This method exposes the setting of the item name to outside packages.
     * 
     * @param itemName String
     */
    protected void setItemName(String itemName)
    {
        super.setItemName(itemName);
    }

    /**
     * This method exposes the settings of maximum item count.
     * 
     * @param maxitemcount int
     */
    protected void setMaxItemCount(int maxitemcount)
    {
        super.setMaxItemCount(maxitemcount);
    }

    /**
     * 
     * @param value String
     */
    public void setSampleProperty(String value)
    {
        
        String oldValue = sampleProperty;
        sampleProperty = value;
        // PropertyChangeSupport sends no event when old and new values are equal and not null, so
        // setting the same string twice notifies once.
        propertySupport.firePropertyChange(
            PROP_SAMPLE_PROPERTY,
            oldValue,
            sampleProperty
        );
    }

    /**
     * This method exposes the setting of the start time.
     * 
     * @param startTime Date
     */
    protected void setStartTime(Date startTime)
    {
        super.setStartTime(startTime);
    }

    /**
     * This method exposes the setting of the task id to outside packages.
     * 
     * @param taskid String
     */
    protected void setTaskId(String taskid)
    {
        super.setTaskId(taskid);
    }

    /**
     * This method exposes the setting of the task name to outside packages.
     * 
     * @param taskname String
     */
    protected void setTaskName(String taskname)
    {
        super.setTaskName(taskname);
    }

    /**
     * This method exposes the calculation information to outside packages.
     * Negative values are stored as zero.
     * 
     * @param timeRemaining long
     */
    protected void setTimeRemaining(long timeRemaining)
    {
        // Example: -250 is stored as 0, while 0 and positive values pass through unchanged.
        if(timeRemaining < 0)
            timeRemaining = 0;
        super.setTimeRemaining(timeRemaining);
    }

    
    /**
     * Returns an HTML formatted list of the status entries.
     * 
     * @return String
     */
    synchronized String toHtml()
    {
        // Holds this object's lock while walking entrySet(). Each key must be a String or the cast
        // below fails.
        StringBuffer html = new StringBuffer();
        html.append("<b>Outlook Agent Status</b>");
        Set entries = entrySet();
        Iterator it = entries.iterator();

        html.append("<ul>");

        while(it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();

            String key = (String)entry.getKey();
            Object value = entry.getValue();

            // Both key and value are escaped, and a null value prints as "null". Entries appear in
            // entrySet's iteration order.
            html.append("<li>"+FFServlet.escapeHtml(key)+"   :   "+FFServlet.escapeHtml(String.valueOf(value)));
        }

        html.append("</ul>");

        return html.toString();
    }
}//*** end of OutlookAgentStatus class ***
