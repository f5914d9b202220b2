/*
 * Carries a noun, conversation IDs and a document list in, and has public output fields for a
 * handler to assign.
 */
package com.obnetia.event;

import com.obnetia.sixdegrees.nouns.BaseNoun;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GetFullLegendDataFromJDBCMgr extends BaseEvent {

	/**
	 * Unused conversations.
	 */
	public List mUnusedConversations = null;
	/**
	 * noun to get legend for.
	 * 
	 */
	public BaseNoun mInNoun = null;
	public ArrayList mInDocList = null;
	/**
	 * The list of conversation IDs for the files involved.
	 */
	public List mInConversationIDs = null;
	/**
	 * These output fields and mOutConversationFiles stay null until a handler assigns them, so a
	 * reader has to allow for null.
	 */
	public Collection mOutMessages = null;
	public Collection mOutFiles = null;
	public Collection mOutPeople = null;
	public ArrayList mOutConversationFiles = null;
	/**
	 * Starts at zero, and the constructor leaves this and mUnusedConversations at their defaults.
	 */
	public int mMaxMessages = 0;
	
	
	public GetFullLegendDataFromJDBCMgr(Object source, BaseNoun inNoun, List conversationIDlist, ArrayList docList) {
		super(source);

		this.mInNoun = inNoun;
		this.mInConversationIDs = conversationIDlist;
		this.mInDocList = docList;
	}
}
