package com.obnetia.event;

/**
 * Event Object that triggers the Datastore to Remove All Nouns.
 * 
 */
public class RemoveAllNouns extends BaseEvent {
	
	/**
	 * Carries no data or filter; the event itself asks to remove every noun.
	 */
	public RemoveAllNouns(Object o) 
	{
		super(o);
	}
}
