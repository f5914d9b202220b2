/*
 * Holds only its source object, which it passes straight to the parent.
 */
package com.obnetia.event;

public class ShutdownDBEvent extends BaseEvent
{
	public ShutdownDBEvent(Object o) 
	{
		super(o);
	}
}
