package com.obnetia.event;

import java.util.Vector;

/**
 * Base QueryEvent class. This is used to query for Nouns,
 * using QueryNouns or IterateNouns
 * 
 * 
 */

public class QueryEvent extends BaseEvent {

	/**
	 * Vector of results.
	 * 
	 */
	public Vector mOutNounList;
	{
		// Instance initializer, so QueryNouns, IterateNouns and every other subclass start with an
		// empty, non-null result list.
		mOutNounList = new Vector();
	}

	/**
	 * Constructs a QueryEvent object.
	 * 
	 * @param source
	 *            The object on which the Event initially occurred.
	 */
	public QueryEvent(Object source) {
		super(source);
	}
}
