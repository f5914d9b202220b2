package com.obnetia.event;

/**
 * Final and carries no data; every override below only delegates to BaseEvent, so behaviour is the
 * inherited one.
 */
final public class GetStatusEvent extends BaseEvent {
	/**
	 * Constructs an GetStatusEvent object.
	 * 
	 * @param source
	 *            The object on which the Event initially occurred.
	 */
	public GetStatusEvent(Object source) 
	{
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
