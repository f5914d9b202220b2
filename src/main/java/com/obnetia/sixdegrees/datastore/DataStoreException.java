/*
 * Datastore exception type built on SixDegreesException. createError turns any caught exception
 * into a DataStoreException: a message containing the file I/O error text gives a
 * DiskFullException, an existing DataStoreException is returned as is, and anything else is
 * wrapped.
 */
package com.obnetia.sixdegrees.datastore;

import com.obnetia.SixDegreesException;

//**********************************************************************/
public class DataStoreException extends SixDegreesException
//**********************************************************************/
{
    
    //**********************************************************************
    public DataStoreException(String l, Exception e)
    //**********************************************************************
    {
        super(l, e);
    }
    
    //**********************************************************************
    public DataStoreException(String packagePath, String id, String defaultString)
    //**********************************************************************
    {
        super(packagePath, id, defaultString);
    }
    
    static DataStoreException createError(String packagePath,  Exception e)
    {
        String msg = e.getMessage();
        // The message test runs first, so even a DataStoreException whose message has this text
        // becomes a new DiskFullException.
        if (msg != null && msg.indexOf("File input/output error") != -1)
            return new DiskFullException();
        if (e instanceof DataStoreException)
            return (DataStoreException)e;
        else
            return new DataStoreException(packagePath, e);
    }
    
    /**
     * Same message test as createError, for callers that only need a yes or no.
     */
    static boolean hasError(Exception e)
    {
        String msg = e.getMessage();
        return (msg != null && msg.indexOf("File input/output error") != -1);
    } 
    
  
}
