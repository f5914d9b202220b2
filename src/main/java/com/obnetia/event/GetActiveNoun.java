package com.obnetia.event;

import com.obnetia.sixdegrees.nouns.BaseNoun;

/**
 * Provides the current active noun.
 */

public class GetActiveNoun extends BaseEvent {
	
	/**
	 * Constructs a GetActiveNoun object.
	 * 
	 * @param source
	 *            The object on which the Event initially occurred.
	 */
	public GetActiveNoun(Object source) {
		// mOutActiveNoun stays null until whoever answers the event assigns it.
		super(source);
	}
	
	/**
	 * The output noun.
	 * 
	 */
	public BaseNoun mOutActiveNoun;
}
