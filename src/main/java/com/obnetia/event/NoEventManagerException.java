/*
 * A SixDegreesException subtype that only passes its message to the parent.
 */
package com.obnetia.event;

import com.obnetia.SixDegreesException;

public class NoEventManagerException extends SixDegreesException {
	public NoEventManagerException(String msg) 
	{
		super(msg);
	}
}
