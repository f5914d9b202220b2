package com.obnetia.event;

import com.obnetia.sixdegrees.nouns.BaseNoun;

/**
 * An event for Nouns modification.
 * From a specified container Id, the noun is searched and modified if found.
 * 
 */
public class ModifyNoun extends BaseEvent {

	/**
	 * Id of associated Noun to modify.
	 * 
	 */
	private String mOldId = null;

	/**
	 * Noun to replace modifed Noun's data with.
	 *  
	 */
	private BaseNoun mNoun = null;

	/**
	 * Constructor.
	 * 
	 * @param source
	 *            The object on which the Event initially occurred.
	 * @param oldId
	 *            The old Id String of the associated Noun.
	 * @param noun
	 *            The Noun to merge with the selected one.
	 */
	public ModifyNoun(Object source, String oldId, BaseNoun noun) {
		// Both arguments are stored as given; null is not rejected here.
		super(source);
		this.mOldId = oldId;
		this.mNoun = noun;
	}

	/**
	 * @return Noun to merge with the selected one.
	 */
	public BaseNoun getNoun() {
		// Returned by reference; per the class comment, the handler merges this noun's data into
		// the noun found under getOldId().
		return this.mNoun;
	}

	/**
	 * @return The old Id String of the associated Noun to modify.
	 */
	public String getOldId() {
		// The lookup key for the noun to modify, kept apart from the replacement noun.
		return this.mOldId;
	}

	/**
	 * @param noun
	 *            Noun to merge with the selected one.
	 */
	public void setNoun(BaseNoun noun) {
		this.mNoun = noun;
	}

	/**
	 * @param oldId
	 *            The old Id String of the associated Noun to set.
	 */
	public void setOldId(String oldId) {
		this.mOldId = oldId;
	}
}
