package com.obnetia.event;

import com.obnetia.sixdegrees.nouns.BaseNoun;

/**
 * A query for the Nouns matching a template object.
 * 
 */

public class QueryNouns extends QueryEvent {

	public QueryNouns(Object source) {
		super(source);
	}

	/**
	 * Null until assigned; results arrive in the inherited mOutNounList.
	 */
	public BaseNoun mInTemplateObject;
}
