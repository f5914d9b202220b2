package com.obnetia.event;

/**
 * An interface to allow the flagging of listeners (sort of like
 * a marker interface).
 */
public interface BaseListener {
    /** event priority constants; listeners with a higher priority are
     *  called first
     */
    int PRIORITY_NORMAL = 0;
    /**
     * EventManager inserts a new listener before existing ones of equal priority, so among equals
     * the latest registered runs first.
     */
    int PRIORITY_LOW = -30000;
    int PRIORITY_HIGH = 30000;

    /** Every listener must implement this function and describe the
     *  priority of the events that it processes.
     *
     *  @param evtClass is the event class that we're curious about
     *  @return the priority of that method call.  Higher means that it
     *      will execute before all others
     */
    public int getPriority(Class evtClass);
}
