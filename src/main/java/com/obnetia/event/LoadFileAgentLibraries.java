package com.obnetia.event;

/**
 * LoadFileAgentLibraries provides a trigger to read the libraries
 * file agents will use to identify filetypes.
 * 
 */
final public class LoadFileAgentLibraries extends BaseEvent 
{
	/**
	 * Carries no data; receiving the event is the whole signal.
	 */
	public LoadFileAgentLibraries(Object source) 
	{
		super(source);
	}

}
