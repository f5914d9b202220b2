package com.obnetia.event;

/**
 * A sync event that tells the server to finish up what it is doing and get
 * ready to shut down.
 */
public class EndSyncEvent extends BaseEvent {
    /**
     * Carries no data; only its type matters to listeners.
     */
    public EndSyncEvent(Object source) {
        super(source);
    }
}
