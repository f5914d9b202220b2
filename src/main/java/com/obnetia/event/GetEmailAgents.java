/*
 * Carries a Vector of URLs that a handler sets and the sender reads back.
 */
package com.obnetia.event;

import java.util.Vector;

public class GetEmailAgents extends BaseEvent {
	/**
	 * Stays null until setUrls runs.
	 */
	private Vector mUrls = null;
	public GetEmailAgents(Object source) {
		super(source);
	}

	public Vector getUrls() {
		return this.mUrls;
	}

	public void setUrls(Vector urls) {
		this.mUrls = urls;
	}
}
