/*
 * DataStoreException subtype that adds no state or behaviour. Both constructors pass their
 * arguments straight to the parent, so the only difference is the type, which a catch clause can
 * pick out separately from other datastore failures.
 */
package com.obnetia.sixdegrees.datastore;

//**********************************************************************/
public class DatabaseTimeoutException extends DataStoreException
//**********************************************************************/
{
    
    //**********************************************************************
    public DatabaseTimeoutException(String l, Exception e)
    //**********************************************************************
    {
        super(l, e);
    }
    
    //**********************************************************************
    public DatabaseTimeoutException(String packagePath, String id, String defaultString)
    //**********************************************************************
    {
        super(packagePath, id, defaultString);
    }
}
