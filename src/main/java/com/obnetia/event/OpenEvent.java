/*
 * Carries one noun in a public field, set by the constructor.
 */
package com.obnetia.event;

import com.obnetia.sixdegrees.nouns.BaseNoun;

public class OpenEvent extends BaseEvent {
    
    public OpenEvent(Object source, BaseNoun openMe) {
	super(source);
	
	mNounToOpen = openMe;
    }
    
    public BaseNoun mNounToOpen = null;
}
