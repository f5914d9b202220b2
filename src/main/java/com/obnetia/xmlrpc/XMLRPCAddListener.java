package com.obnetia.xmlrpc;

import com.obnetia.event.BaseListener;

import org.apache.xmlrpc.XmlRpcServer;

/**
 * Adds the handler of each XMLRPCAddEvent to the xmlrpc server.
 */
public class XMLRPCAddListener implements BaseListener {

	/** The server the handlers are added to */
	private XmlRpcServer mXmlRpcServer;

	public XMLRPCAddListener(XmlRpcServer server) {
		mXmlRpcServer = server;
	}

	public void doEvent(XMLRPCAddEvent event) {
		mXmlRpcServer.addHandler(event.getHandlerName(), event.getHandler());
	}

	public int getPriority(Class evtClass) {
		return PRIORITY_NORMAL;
	}
}
