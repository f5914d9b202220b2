package com.obnetia.agent;

import com.obnetia.SixDegreesException;
import com.obnetia.sixdegrees.nouns.MailMessage;

/**
 * Defines the interface for email operations that all EmailAgents share, in common.
 * <p>
 * I will include verb prefixes in methods, and collapse noun handlers to one polymorphic
 * method for instances of subclasses of BaseNoun.
 * <p>
 * Troll is for listed of Profiles. Troll should <i> not </i> read the messages.
 * 
 *
 */
public abstract class EmailAgent extends Agent {

	/**
	 * Signals if the troll has completed.
	 * 
	 */
	public static final String kProperty_TrollComplete = "TrollComplete";
	
	/**
	 * Property key for the profiles.
	 */
	protected static final String kProfilesProperty = "Profiles";
	
	/**
	 * Property key for the profile currently in use.
	 */
	protected static final String kActiveProfileProperty = "ActiveProfile";

	/**
	 * Property key for the trolled profile.
	 */
	protected static final String kTrolledProfileProperty = "TrollProfile";
	
	/**
	 * Property key for the trolled folders.
	 */
	protected static final String kTrolledFoldersProperty = "TrollFolders";
	
	/**
	 * Property key for the folders of a profile.
	 */
	protected static final String kFoldersOfProperty = "FoldersOf";

	/**
	 * Property key for the default profile.
	 */
	protected static final String kDefaultProfileProperty = "DefaultProfile";

	/**
	 * Property key signalling that setup completed successfully.
	 */
	protected static final String kSetupCompletedSuccessfullyProperty = "SetupCompletedSuccessfully";

	/**
	 * The type string is passed on to Agent, which generates this agent's URL from it and
	 * registers the agent with the AgentManager.
	 */
	public EmailAgent(String aAgentType) {
		super(aAgentType);
	}

	public abstract void forward(MailMessage aMailMsg)
			throws SixDegreesException;
	public abstract void reply(MailMessage aMailMsg)
			throws SixDegreesException;

	/**
	 * A missing TrollComplete property counts as not trolled. A stored value of any type other
	 * than Boolean makes the cast throw ClassCastException.
	 */
	public boolean hasTrolled() throws SixDegreesException {
		Boolean prop = (Boolean)getProperty(kProperty_TrollComplete);
		if (prop != null)
			return prop.booleanValue();
		else
			return false;
	}
}
