package com.obnetia.xmlrpc;

import com.obnetia.SixDegreesException;

/**
 * Thrown by the LocalBrainRPCInterface when an xmlrpc call cannot be carried out.
 */
public class LocalBrainRPCInterfaceException extends SixDegreesException {
    public LocalBrainRPCInterfaceException(String message, Exception source) {
        super(message, source);
    }
}
