package com.obnetia.event;

/**
 * Fire this event to signal that the active noun result
 * set has been modified and that it should rebuild its internal cache of
 * ids and such.  This event should be fired when the data in the nouns
 * or the ordering of nouns within the result set have changed.
 */
public class ActiveNounResultSetIsDirty extends BaseEvent {

    /**
     * Carries no data; listeners react to its type alone.
     */
    public ActiveNounResultSetIsDirty(Object source) {
        super(source);
    }
}
