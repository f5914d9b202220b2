package com.obnetia.event;

/**
 * An event indicating that the filetroll has finished.
 */
public class FileTrollingDoneEvent extends BaseEvent {

	/**
	 * Carries no data; the source object is the only payload.
	 */
	public FileTrollingDoneEvent(Object source) {
		super(source);
	}

	static public class TEST {
		public static void main(String[] argv) {
			// empty
		}
	}
}
