package com.obnetia.event;

import java.util.Vector;

/**
 * Finds all related Nouns for a Noun with specific Type.
 * 
 */

public class GetRelatedNouns extends BaseEvent {
     /**
	 * Constructs a GetRelatedNouns object.
	 * 
	 * @param source
	 *            The object on which the Event initially occurred.
	 */
    public GetRelatedNouns(Object source) {
	super(source);
	
    }
	public String mInSourceNounID, mInRelationType, mInTargetNounID;
    public Vector mOutNounList;
	{
		// The instance initializer runs on every construction, so the result list is never null.
		mOutNounList = new Vector();
	}
    
    
}
