package com.obnetia.agent;

import com.obnetia.SixDegreesException;

/**
 * Defines the interface for file agent operations that all FilesystemAgents must
 * support, in common.
 * <p>
 * I will include verb prefixes in methods, and collapse noun handlers to one polymorphic
 * method for instances of subclasses of BaseNoun.
 * <p>
 */
public abstract class FilesystemAgent extends Agent {

	/**
	 * Signals if the troll has completed.
	 * 
	 */
	public static final String kProperty_TrollComplete = "TrollComplete";
	
	/**
	 * Property key for the time of the last file sync.
	 * 
	 */
	public static final String kProperty_LastSyncDate = "LastFileSyncDate";

	protected FilesystemAgent(String aAgentType) {
		super(aAgentType);
	}

	/**
	 * Same rule as EmailAgent.hasTrolled: no stored TrollComplete property means false, and a
	 * non-Boolean value throws ClassCastException.
	 */
	public boolean hasTrolled() throws SixDegreesException {
		Boolean prop = (Boolean)getProperty(kProperty_TrollComplete);
		if (prop != null)
			return prop.booleanValue();
		else
			return false;
	}

}
