package com.obnetia.event.test;

/**
 * A test event
 *
 */
class BarEvent extends TestEvent {

    /**
     * Package-private, so only classes in this test package can create one.
     */
    BarEvent(Object source) {
	super(source);
    }
}
