package com.obnetia;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * Checked exception carrying a package/ID pair for message lookup, a severity, optional parameters
 * and an optional wrapped source exception.
 */
public class SixDegreesException extends Exception {

    // Variables
    //=================
    
    /** Sometimes you want to package an exception in another
        exception, esp. if your methods involve a class of exceptions.  This little slot
        lets you do that.  I use this mostly so I can throw one exception-type from
        a method, but actually leave arbitrary exceptions inside this class for
        debugging purposes.  It's up to the catcher to know what to do with it. **/
    protected Exception mSourceException = null;
    
    /**
     * Set once this exception or its chain has been logged. Later logException calls then do
     * nothing.
     */
    protected boolean mBeenLogged = false;
    
    /** Severity used for reporting. */
    protected int mSeverity = kSeverity_Error;
    
    /** Package owning this exception (pairs with mID      */
    protected String mPackage = "com.obnetia";

    /** (pairs with mPackage -- used to find ResourceBundle string) **/
    protected String mID = "Generic SixDegreesException";
    
    /**
     * Optional name/value details. logException writes each entry only when no source exception is
     * set.
     */
    protected Hashtable mParamList = null;

    // Class Constants
    //=================
    //
    public final static int kSeverity_None         = 0; //< Placeholder severity
    public final static int kSeverity_Inform       = 1; //< Informative severity - no action taken
    public final static int kSeverity_Warn         = 2; //< Warning server severity - action taken
    public final static int kSeverity_Error        = 3; //< Error (standard) severity
    public final static int kSeverity_Fatal        = 4; //< We can't keep going!
    public final static int kSeverity_Implement    = 5; //< Server needs re-implementation


    // Class Statics
    //=================
	public static Category mLog = Category.getInstance("ExceptionLog");
 


    // Construction
    //=================
    public SixDegreesException(String defaultString) {
        super(defaultString);
    }

    /**
     * Wraps sourceException, which getRootException and logException then follow.
     */
    public SixDegreesException(String defaultString, Exception sourceException) {
        super(defaultString);
        mSourceException = sourceException;
    }


	public SixDegreesException(String packageID, String poolID, Exception e) {
		// The message is read from the ResourceBundle named by packageID, keyed by poolID. A
		// missing bundle or key throws MissingResourceException from this constructor.
		super(java.util.ResourceBundle.getBundle(packageID, java.util.Locale.getDefault()).getString(poolID));
		this.mPackage = packageID;
		this.mID = poolID;
		this.mSourceException = e;
	}


    public SixDegreesException(String packageID, String poolID, String defaultString) {
        super(defaultString);
        this.mPackage = packageID;
        this.mID = poolID;
    }

    
    
    // Public methods
    //=============

    public String getBriefMessage() {
        return super.getMessage();
    }

    public String getDefaultString() {
        return super.getMessage();
    }

    public String getID() {
        return mID;
    }

    /**
     * Returns the same text as getBriefMessage and getDefaultString. The parameter list is not
     * added.
     */
    public String getMessage() {
        StringBuffer buf = new StringBuffer();
        buf.append(super.getMessage());
        return buf.toString();
    }


    
    public String getPackage() {
        return mPackage;
    }

    /**
     * @return Returns the mParamList.
     */
    public Hashtable getParamList() {
        return mParamList;
    }

    /**
     * getRootException traverses
     * the exception tree (if we've got SixDegreesExceptions inside of 
     * SixDegreesExceptions) for a "true" Exception.
     * @return Exception
     */
    public Exception getRootException() {
		// Follows wrapped SixDegreesExceptions down to the first source that is not one. If the
		// chain ends without one, the innermost SixDegreesException itself is returned.
		if (mSourceException == null)
			return this;
		else if (!(mSourceException instanceof SixDegreesException)) {
			return mSourceException;
		} else {
			return ((SixDegreesException)mSourceException).getRootException();
		}
    }

    /**
     * @return Returns the mSeverity.
     */
    public int getSeverity() {
        return mSeverity;
    }

    /**
     * @return Returns the mSourceException.
     */
    public Exception getSourceException() {
        return mSourceException;
    }

    /**
     * logException
     */
    public void logException(String message) {
        logException(Priority.ERROR, message);

    }

    /** logException
     * log an Exception.
     * @param priority
     * @param message
     * If no source exception has been set, the full details of this exception
     * (ID, package and parameters) are logged. If the source exception is not a
     * SixDegreesException, it is logged instead (with SQL details for an
     * SQLException). If it is a SixDegreesException, logging is passed on to it,
     * so the call recurses down the chain of wrapped exceptions.
     * Each exception is logged only once.
     */
    public void logException(Priority priority, String message) {
    	
    	// If we've been logged, get outta here.
    	if (mBeenLogged) return;
		
		if (mSourceException == null) {
			
			mLog.log(priority, "----- Generic SixDegreesException");
			mLog.log(priority, "ID: " + mID);
			mLog.log(priority, "Package: " + mPackage);
			
			if (mParamList != null) {
				
				Iterator iter = mParamList.keySet().iterator();
				
				while (iter.hasNext())	{
					
					String k = iter.next().toString();
					String v = mParamList.get(k).toString();
					
					mLog.log(priority, k + ": " + v);
				}
			}
			
			// Log this exception
            mLog.log(priority, message, this);
			mBeenLogged = true;
			
		} else if (!(mSourceException instanceof SixDegreesException)) {
			
			
			// Account for the possibility that it is an SQLException
			if (mSourceException instanceof SQLException) {

			    SQLException sqlEx = (SQLException)mSourceException;
				mLog.log(priority, "----- SQL Exception");
				mLog.log(priority, "SQL State: " + sqlEx.getSQLState());
				mLog.log(priority, "Error Code: " + sqlEx.getErrorCode());
			}


			// The wrapped exception is passed as the throwable, so its stack trace is logged in
			// place of this one's.
			mLog.log(priority, message, mSourceException);  
			mBeenLogged = true;
			
		} else {
			// Pass the log message up the line... after that,
			// anything else is a waste of time
			((SixDegreesException)mSourceException).logException(priority, message);
            // Marked here too, so a repeat call on this outer exception returns at once.
            mBeenLogged = true;
		}
    }

    /**
     * logWarning
     */
    public void logWarning(String message) {
        // Same chain walk and log-once rule as logException, at WARN priority.
        logException(Priority.WARN, message);
    }

    /**
     * @param aID
     */
    public void setID(String aID) {
        mID = aID;
    }

    /**
     * @param aPackage
     */
    public void setPackage(String aPackage) {
        mPackage = aPackage;
    }

    /**
     * @param aHashTable
     */
    public void setParamList(Hashtable aHashTable) {
        this.mParamList = aHashTable;
    }

    /**
     * @param severity
     */
    public void setSeverity(int severity) {
        // Any value outside the six kSeverity constants is stored as kSeverity_Error.
        switch(severity) {
            case kSeverity_None:
            case kSeverity_Inform:
            case kSeverity_Warn:
            case kSeverity_Error:
            case kSeverity_Fatal:
            case kSeverity_Implement:
                mSeverity = severity;
                break;
            default:
                mSeverity = kSeverity_Error;
                break;
        }
    }

    /**
     * @param exception
     */
    public void setSourceException(Exception exception) {
        mSourceException = exception;
    }
}
