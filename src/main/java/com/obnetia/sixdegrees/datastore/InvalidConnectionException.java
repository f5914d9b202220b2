/*
 * A DataStoreException subtype that only forwards both constructor forms to its parent, letting
 * callers catch connection failures separately.
 */
package com.obnetia.sixdegrees.datastore;

public class InvalidConnectionException extends DataStoreException {

    public InvalidConnectionException(String defaultString, Exception srcExcp) {
        super(defaultString, srcExcp);
    }

    public InvalidConnectionException(String packagePath, String id, String defaultString) {
        super(packagePath, id, defaultString);
    }
    
}
