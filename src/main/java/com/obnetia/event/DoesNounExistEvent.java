/*
 * Query event: the sender sets the noun to check, a listener records the answer with setResult,
 * and the sender reads getResult, which stays false if no listener answers.
 */
package com.obnetia.event;

import com.obnetia.sixdegrees.nouns.BaseNoun;

public class DoesNounExistEvent extends BaseEvent {
    public DoesNounExistEvent(Object source) {
        super(source);
    }

    private BaseNoun mNounToCheck;
    private boolean mResult = false;

    public BaseNoun getNounToCheck() {
        return mNounToCheck;
    }

    public boolean getResult() {
        return mResult;
    }

    public void setNounToCheck(BaseNoun nounToCheck) {
        mNounToCheck = nounToCheck;
    }

    public void setResult(boolean result) {
        mResult = result;
    }
}
