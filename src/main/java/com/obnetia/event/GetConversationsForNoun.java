/*
 * Carries one noun in and two result lists out, and whoever handles the event fills the lists it
 * gets from the getters.
 */
package com.obnetia.event;

import com.obnetia.sixdegrees.nouns.BaseNoun;

import java.util.ArrayList;

/**
 * An Event collecting the conversations and documents for a given Noun.
 */

public class GetConversationsForNoun extends BaseEvent {

	private BaseNoun mInNoun = null;
	private ArrayList mOutConversationList;
	private ArrayList mOutDocList;
	
	public GetConversationsForNoun(Object o, BaseNoun inNoun) {
		super(o);		
		// Both lists start empty rather than null, so each getter hands back the same live list
		// that a handler adds to and the sender later reads.
		this.mOutConversationList = new ArrayList();
		this.mOutDocList = new ArrayList();
		this.mInNoun = inNoun;		
	}
	
	public ArrayList getConversations() {
		return mOutConversationList;
	}
	
	public ArrayList getDocList() {
		return mOutDocList;
	}
	
	public BaseNoun getNoun() {
		return mInNoun;
	}
}
