package com.obnetia.event;

import com.obnetia.sixdegrees.nouns.BaseNoun;

/**
 * Get a (DataStore) Noun from the Noun ID.
 * 
 */

public class GetNoun extends BaseEvent {
	
	/**
     * Constructs a GetNoun object.
     * @param source The object on which the Event initially occurred.
     */
    public GetNoun(Object source) {
    super(source);
    }
	/**
	 * Inputs are the noun ID and type; mOutNoun stays null if no handler fills it.
	 */
	public String mInNounID	= null;
	public BaseNoun mOutNoun 	= null;
	public String mInNounType	= null;
}
