package com.obnetia.event;

import com.obnetia.sixdegrees.nouns.BaseNoun;

public class SetActiveNoun extends BaseEvent {

	/**
	 * The active noun for input.
	 * 
	 */
	private BaseNoun mInActiveNoun;

	/**
	 * If resolved with 'Resolve' event, store here.<br>
	 * THOUGHT: Should this be part of Noun ?
	 * 
	 */
	private boolean mIsNounResolved;

	/**
	 * Constructs a SetActiveNounEvent for the given Noun with the isResolve flag
	 * set to false.
	 * 
	 * @param source
	 *            The EventSource
	 * @param noun
	 *            The Noun this event is about.
	 */
	public SetActiveNoun(Object source, BaseNoun noun) {
		// Goes through the setters so both constructors fill the fields the same way; the resolved
		// flag starts false here.
		super(source);
		setInActiveNoun(noun);
		setIsNounResolved(false);
	}

	/**
	 * Constructs a SetActiveNounEvent for the given Noun and flag.
	 * 
	 * @param source
	 *            The EventSource
	 * @param noun
	 *            The Noun this event is about.
	 * @param isResolved
	 *            Flag if Noun is resolved.
	 */
	public SetActiveNoun(Object source, BaseNoun noun, boolean isResolved) {
		// Same as the two-argument form, but with an explicit resolved flag.
		super(source);
		setInActiveNoun(noun);
		setIsNounResolved(isResolved);
	}

	/**
	 * @return Active noun for input.
	 */
	public BaseNoun getInActiveNoun() {
		return this.mInActiveNoun;
	}

	/**
	 * If resolved with 'Resolve' event, store here.<br>
	 * TODO: store with Noun ?
	 * 
	 * @return Indication whether input Noun is resolved or not.
	 */
	public boolean getIsNounResolved() {
		// False unless set through the three-argument constructor or setIsNounResolved.
		return this.mIsNounResolved;
	}

	/**
	 * @param activeNoun
	 *            Active noun for input.
	 */
	public void setInActiveNoun(BaseNoun activeNoun) {
		this.mInActiveNoun = activeNoun;
	}

	/**
	 * If resolved with 'Resolve' event, store here.<br>
	 * TODO: store with Noun ?
	 * 
	 * @param isResolved
	 *            Whether the input Noun is resolved or not.
	 */
	public void setIsNounResolved(boolean isResolved) {
		this.mIsNounResolved = isResolved;
	}
}
