/*
 * A checked exception with an optional message and no added state.
 */
package com.obnetia.event;

public class NoEventHandlerException extends Exception {
	
	public NoEventHandlerException() 
	{
		super();
	}

	public NoEventHandlerException(String s)
	{
		super(s);
	}
}
