package com.obnetia.event;

import com.obnetia.sixdegrees.nouns.BaseNoun;

public class GetFullNoun extends BaseEvent {

	/**
	 * The noun to get full data for as input.
	 * 
	 */
	private BaseNoun mNounToFill = null;

	/**
	 * Create a GetFullNoun event.
	 * 
	 * @param source
	 */
	public GetFullNoun(Object source) {
		// The noun to fill must be set with setNounToFill; until then it is null.
		super(source);
	}

	/**
	 * @return Noun to fill in with data.
	 */
	public BaseNoun getNounToFill() {
		return this.mNounToFill;
	}

	public void setNounToFill(BaseNoun noun) {
		this.mNounToFill = noun;
	}
}
