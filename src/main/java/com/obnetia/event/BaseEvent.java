package com.obnetia.event;

import java.util.EventObject;

/**
 * BaseEvent is the base class for all inter-object events.
 */
public class BaseEvent extends EventObject {
    /**
     * EventObject throws IllegalArgumentException for a null source.
     */
    public BaseEvent(Object source) {
        super(source);
    }
}
