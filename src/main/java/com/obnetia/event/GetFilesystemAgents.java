/*
 * Carries a Vector of URLs that a handler sets and the sender reads back, and it is null until
 * set.
 */
package com.obnetia.event;

import java.util.Vector;

public class GetFilesystemAgents extends BaseEvent {
	private Vector mUrls = null;
	public GetFilesystemAgents(Object source) {
		super(source);
	}

	public Vector getUrls() {
		return this.mUrls;
	}

	public void setUrls(Vector urls) {
		this.mUrls = urls;
	}
}
