package com.obnetia.sixdegrees.datastore;

public class InvalidConnectionException extends DataStoreException {

    public InvalidConnectionException(String pattern, Exception srcExcp) {
        super(pattern, srcExcp);
    }

    public InvalidConnectionException(String symbol, String pkg, String name) {
        super(symbol, pkg, name);
    }
    
}
