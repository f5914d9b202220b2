package com.obnetia.event;

/**
 * This is an Event designed to cause the Brain to launch some tests.
 */
public class RunFileAgentTest extends BaseEvent {
	/**
	 * -1 is only the field default; the constructor always overwrites it.
	 */
	private int mTestNumber = -1;

	public RunFileAgentTest(Object o, int testNum) {
		super(o);

		mTestNumber = testNum;
	}

	public int getTestNumber() {
		return mTestNumber;
	}
}
