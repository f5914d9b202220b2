/*
 * Holds no state beyond the source object handed to the parent.
 */
package com.obnetia.event;

public class StartSyncEvent extends BaseEvent
{
	public StartSyncEvent(Object o) 
	{
		super(o);
	}
}
