package com.obnetia.event;

/**
 * An event requesting if the local Brain is up.
 * 
 */
final public class LocalBrainAliveEvent extends BaseEvent {
	
	/**
	 * Default Constructor
	 * 
	 * @param source Event initializer.
	 */
	public LocalBrainAliveEvent(Object source)
	{
		// Carries no data; the overrides below only delegate to BaseEvent, so clone, equality and
		// hashing behave as inherited.
		super(source);
	}

	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean equals(Object o) {
		return super.equals(o);
	}

	protected void finalize() throws Throwable {
		super.finalize();
	}

	public Object getSource() {
		return super.getSource();
	}

	public int hashCode() {
		return super.hashCode();
	}

	public String toString() {
		return super.toString();
	}
}
