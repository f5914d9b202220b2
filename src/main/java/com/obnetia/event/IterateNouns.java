package com.obnetia.event;

/**
 * A query for all Nouns of a given type.
 */
public class IterateNouns extends QueryEvent {

	/**
	 * The type of nouns that we want to get.
	 * 
	 */
	private Class mInNounType;

	/**
	 * Constructs an IterateNouns event.
	 * 
	 * @param source
	 *            Source of call.
	 * @param nounClass
	 *            Class type of noun to query for.
	 */
	public IterateNouns(Object source, Class nounClass) {
		// Results go into the inherited mOutNounList; the class is stored as given, null included.
		super(source);

		this.mInNounType = nounClass;
	}

	/**
	 * @return Type of nouns to query for.
	 */
	public Class getNounType() {
		return this.mInNounType;
	}
}
