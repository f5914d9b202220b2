package com.obnetia.event;

import com.obnetia.sixdegrees.nouns.BaseNoun;

public class AddEvent extends BaseEvent {
    public BaseNoun mNounToAdd;
    /**
     * forceUpdate requests an update even when revision numbers match.
     */
    public AddEvent(Object source, BaseNoun nounToAdd, boolean forceUpdate) {
        super(source);
        mNounToAdd = nounToAdd;
        mForceUpdate = forceUpdate;
    }

    /**
     * Set to true iff an update should happen even if
     * the revision numbers match.
     */
    private boolean mForceUpdate = false;

    public boolean getForceUpdate() {
        return mForceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        mForceUpdate = forceUpdate;
    }
}
