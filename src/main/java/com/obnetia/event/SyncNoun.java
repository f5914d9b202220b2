/*
 * Carries a Vector of URLs, which is null until setUrls stores one.
 */
package com.obnetia.event;

import java.util.Vector;

public class SyncNoun extends BaseEvent {
	private Vector mUrls = null;
	public SyncNoun(Object source) {
		super(source);
	}

	public Vector getUrls() {
		return this.mUrls;
	}

	public void setUrls(Vector urls) {
		this.mUrls = urls;
	}
}
