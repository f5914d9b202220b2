package com.obnetia.event;

/**
 * An Event requesting the number of messages for a given container id.
 * 
 */

public class GetMsgCountOnContainerID extends BaseEvent {
    /**
	 * Constructs a GetMsgCountOnContainerID object for specific container id.
	 * 
	 * @param source
	 *            The object on which the Event initially occurred.
	 */
    public GetMsgCountOnContainerID(Object source, String containerId) {
	super(source);
	// The container id is stored as given; a null id is not rejected here.
	mContainerID = containerId;
    }

    /**
	 * Gets the container id from the event to get count for.
	 */
    public String getContainerId() {
	return mContainerID;
    }

    /**
     * Gets the Count
     */
    public long getCount() {
    	// Returns 0 until setCount is called, so a zero count and an unanswered request look the
    	// same.
    	return mCount;
    }
   
    
    /**
     * Sets the Count
     */
    public void setCount(long count) {
    	mCount = count;
    }
    
    /**
	 * Sets the container id for this event
	 * 
	 * @param containerId
	 *            The container id.
	 */
    public void setContainerId(String containerId) {
    	mContainerID = containerId;
    }
   
    
    /**
	 * The container id requested.
	 * 
	 */
    private String mContainerID = null;
    /**
     * The count of the messages received for the containerID
     */
    private long mCount = 0;
}
