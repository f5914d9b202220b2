package com.obnetia.agent;

import com.obnetia.event.BaseEvent;

/**
 * Requests that an agent change the state of one of its tasks.
 * <p>
 * Carries the URL of the target agent, the id of the task to be affected,
 * and the state the task should be put into.
 *
 */
public final class SetAgentTaskStateEvent extends BaseEvent {

    /**
     * Points to the Url of the target agent.
     */
    private String mAgentUrl = null;

    /**
     * Points to the task to be affected, tracked in the agent.
     */
    private String mTaskId = null;

    /**
     * The state we'd like to put the selected task into.
     */
    private int mTaskState;

    /**
     * Constructor with source.
     * @param source
     */
    public SetAgentTaskStateEvent(Object source) {
        // URL, task ID and state start as null, null and 0, and are set only through the setters.
        // AgentManager reads all three when handling the event.
        super(source);
    }
    
    
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * The added fields play no part here; equality is whatever BaseEvent defines.
     */
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    public String getAgentUrl() {
        return mAgentUrl;
    }

    /**
     * @see com.obnetia.event.BaseEvent#getSource()
     */
    public Object getSource() {
        return super.getSource();
    }

    public String getTaskId() {
        return mTaskId;
    }

    public int getTaskState() {
        return mTaskState;
    }

    public int hashCode() {
        return super.hashCode();
    }

    public void setAgentUrl(String string) {
        mAgentUrl = string;
    }

    public void setTaskId(String string) {
        mTaskId = string;
    }

    /**
     * Agent defines START_TASK and STOP_TASK as the task states, but any int is stored as given.
     */
    public void setTaskState(int i) {
        mTaskState = i;
    }

    public String toString() {
        return super.toString();
    }

}
