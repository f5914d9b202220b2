package com.obnetia.event;

import com.obnetia.sixdegrees.nouns.BaseNoun;

/**
 * An event for deleting the Nouns matching a template object.
 * 
 */
public class QueryDeleteNouns extends BaseEvent {

	/**
	 * Null until assigned; set it to describe which nouns match.
	 */
	public BaseNoun mInTemplateObject;

	public QueryDeleteNouns(Object source) {
		super(source);
	}

	
}
