package com.obnetia.event;

/**
 * An event indicating that the email troll is done and has
 * been shut down.
 */
public class EmailTrollDoneEvent extends BaseEvent {
    /**
     * Carries no data; only its type matters to listeners.
     */
    public EmailTrollDoneEvent(Object source) {
        super(source);
    }
}
