/*
 * Holds only the source object, which it passes straight to the parent class.
 */
package com.obnetia.event;

public class TrollEvent extends BaseEvent {
    
    public TrollEvent(Object o) {
	super(o);
    }
    
}
