package com.obnetia.xmlrpc;

import java.util.Vector;

import org.apache.xmlrpc.XmlRpcHandler;

/**
 * Simple echoing implementation of the XML-RPC protocol.
 */
public class EchoHandler implements XmlRpcHandler{
	private static final String 
		METHOD_ECHO = "echo";
	
	/**
	 * @see org.apache.xmlrpc.XmlRpcHandler#execute(java.lang.String, java.util.Vector)
	 */
	public Object execute(String methodName, Vector params) throws Exception {
		// Any other method name yields null rather than an error; "echo" returns the received
		// params Vector itself.
		if(methodName.equals(METHOD_ECHO))
			return params;
		
		return null;
	}
}
