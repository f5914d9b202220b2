package com.obnetia.event;

import java.util.Collection;
import java.util.HashSet;

/**
 * An Event for retrieving the list of msg urls for a given container id.
 * 
 */

public class GetMsgUrlsOnContainerID extends BaseEvent {
	/**
	 * Constructs a GetMsgUrlsOnContainerID object for specific container id.
	 * 
	 * @param source
	 *            The object on which the Event initially occurred.
	 */
	public GetMsgUrlsOnContainerID(Object source, String containerId) {
		super(source);
		this.mContainerID = containerId;
		// A HashSet keeps a URL added twice only once; it is created here so handlers can add
		// through getMsgUrls.
		this.msgUrls = new HashSet();
	}

	/**
	 * Gets the container id from the event to get urls for.
	 */
	public String getContainerId() {
		return mContainerID;
	}

	/**
	 * @return Message URLs for the container id.
	 */
	public Collection getMsgUrls() {
		// Returns the live set, so changes by the caller show in the event.
		return this.msgUrls;
	}

	/**
	 * The Collection to hold the Urls for the given container Id.
	 */

	private Collection msgUrls;
	/**
	 * The container id requested.
	 * 
	 */
	private String mContainerID = null;
}
