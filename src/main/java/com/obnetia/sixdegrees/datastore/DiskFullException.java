/*
 * Fatal-severity DataStoreException whose package location and default message come from the
 * exception resource bundle under the id diskFull. The static block reads them once when the class
 * is initialised, and every instance reuses them.
 */
package com.obnetia.sixdegrees.datastore;

import java.util.Locale;
import java.util.ResourceBundle;

//**********************************************************************/
public class DiskFullException extends DataStoreException
//**********************************************************************/
{
    static ResourceBundle mErrors = null;
    static String mPackageName = null;
    static String mId = "diskFull";
    static String mDefaultString = null;

    /**
     * ResourceBundle throws if the bundle or a key is missing, so such a failure shows up when
     * this class is initialised.
     */
    static
    {
        mErrors = ResourceBundle.getBundle("com.obnetia.cantina.ExceptionResources",
            Locale.getDefault());

        mPackageName = mErrors.getString(mId + "  pkg");
        mDefaultString = mErrors.getString(mId);
    }
    //**********************************************************************
    public DiskFullException()
    //**********************************************************************
    {
        super(mPackageName, mId, mDefaultString);
        // Severity is raised to fatal after the parent constructor runs.
        setSeverity(kSeverity_Fatal);
    } 
 
}
