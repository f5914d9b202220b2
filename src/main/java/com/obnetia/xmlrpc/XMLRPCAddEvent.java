package com.obnetia.xmlrpc;

import com.obnetia.event.BaseEvent;

/**
 * Asks for a handler to be added to the xmlrpc server under a name.
 */
public class XMLRPCAddEvent extends BaseEvent {

	public XMLRPCAddEvent(Object source) {
		super(source);
	}

	public String getHandlerName() {
		return this.mHandlerName;
	}

	public void setHandlerName(String name) {
		this.mHandlerName = name;
	}

	public Object getHandler() {
		return this.mHandler;
	}

	public void setHandler(Object handler) {
		this.mHandler = handler;
	}

	/** The name the handler is called by */
	private String mHandlerName = null;

	/** The handler to add */
	private Object mHandler = null;
}
