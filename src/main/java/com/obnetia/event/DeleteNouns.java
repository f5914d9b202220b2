/*
 * Event asking for deletion of nouns between two revision dates, or of all nouns. Each bound
 * setter clamps against the other bound, so the lower bound never ends up after the higher one.
 */
package com.obnetia.event;

import java.util.Date;

/**
 * Event wrapping a request to the Brain to delete all Nouns with a
 * revision date between the lower and the higher bound
 */
public class DeleteNouns extends BaseEvent {
    public DeleteNouns(Object source) {
        super(source);
    }

    private Date mLowerBound = null;
    private Date mHigherBound = null;

   private boolean DeleteAllNouns = false;

    public boolean delAllNouns() {
        return DeleteAllNouns;
    }

    public Date getHigherBound() {
        return mHigherBound;
    }

    public Date getLowerBound() {
        return mLowerBound;
    }

    public void setDelAllNounTrue() {
        DeleteAllNouns = true;
    }

    /**
     * When a lower bound exists, higherBound must be non-null and is raised to it if not later;
     * example: lower bound 10:00 and requested 09:00 gives a higher bound of 10:00.
     */
    public void setHigherBound(Date higherBound) {
        if (mLowerBound != null) {
            if (higherBound.after(mLowerBound)) {
                mHigherBound = higherBound;
            } else {
                mHigherBound = mLowerBound;
            }
        } else {
            mHigherBound = higherBound;
        }
    }

    /**
     * Mirror of setHigherBound: a requested lower bound that is not before an existing higher
     * bound is set equal to it.
     */
    public void setLowerBound(Date lowerBound) {
        if (mHigherBound != null) {
            if (lowerBound.before(mHigherBound)) {
                mLowerBound = lowerBound;
            } else {
                mLowerBound = mHigherBound;
            }
        } else {
            mLowerBound = lowerBound;
        }
    }

}
