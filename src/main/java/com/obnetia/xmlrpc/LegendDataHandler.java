package com.obnetia.xmlrpc;

/**
 * Registered with the xmlrpc server by XMLRPCServlet; the code calls nothing on it.
 */
public class LegendDataHandler {
	/**
	 * This handler holds no state, so the constructor has nothing to set up.
	 */
	public LegendDataHandler() {
	}
}
