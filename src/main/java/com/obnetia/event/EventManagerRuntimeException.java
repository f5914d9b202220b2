package com.obnetia.event;

/**
 * An exception thrown by the EventManager only when there is something
 * wrong.  It should basically never occur.
 */
public class EventManagerRuntimeException extends RuntimeException {

    /**
     * The constructor for EventManagerRuntimeException objects.
     *
     * @param msg The message to go along with this exception
     */
    public EventManagerRuntimeException(String msg) {
        super(msg);
    }
}
