/*
 * Supplies exception message text as a ListResourceBundle built from the static key/value table
 * below. Besides each message key, the table holds companion entries named by the key plus two
 * spaces and "pkg" or "severity", giving the package and severity level, and the
 * "methodNotImplemented" key has extra entries naming specific OutlookAgent methods. Message texts
 * carry ^name^ placeholders such as ^library^ or ^subject^. Callers must use the exact key
 * spelling, including the double space.
 */
package com.obnetia.outlook;

import java.util.Enumeration;
import java.util.ListResourceBundle;

/**
 * Exception resources
 *
 */
public final class ExceptionResources extends ListResourceBundle
{
  /**
   * ListResourceBundle calls this to load its lookup table, and it returns the shared static array
   * itself, so any change to that array changes what the bundle serves.
   */
  protected Object[][] getContents() 
  {
    return mContents;
  }
  
    /**
     * Only delegates, so the keys come from this table plus any parent bundle's keys.
     */
    public Enumeration getKeys()
    {
        return super.getKeys();
    }
  
  // The initial contents for this array are defined below:
  // { key, value } 
  static final Object[][] mContents = 
  {
    { "failureLaunchingOutlook", "Failed to launch Outlook, please try again" },
    { "failureLaunchingOutlook  pkg", "com.obnetia.outlook" },
    { "failureLaunchingOutlook  severity", "Error" }, 
    { "cannotLoadLibrarySecurity", "Cannot load OutlookTroller library - security violation" },
    { "cannotLoadLibrarySecurity  pkg", "com.obnetia.outlook" },
    { "cannotLoadLibrarySecurity  severity", "Error" }, 
    { "cannotLoadLibraryLink", "Could not load the native email trolling service, library link error ... library named: ^library^; library path: ^path^; error message: ^message^" },
    { "cannotLoadLibraryLink  pkg", "com.obnetia.outlook" },
    { "cannotLoadLibraryLink  severity", "Error" }, 
    { "uncaughtInit", "Uncaught Exception initializing Outlook Agent" },
    { "uncaughtInit  pkg", "com.obnetia.outlook" },
    { "uncaughtInit  severity", "Error" }, 
    { "uncaughtDeinit", "Uncaught Exception uninitializing Outlook Agent" },
    { "uncaughtDeinit  pkg", "com.obnetia.outlook" },
    { "uncaughtDeinit  severity", "Error" }, 
    { "methodNotImplemented", "Method ^name^ has not been implemented" },
    { "methodNotImplemented  pkg", "com.obnetia.outlook" },
    { "methodNotImplemented  severity", "Implement" },
    { "methodNotImplemented  delete", "OutlookAgent.delete()" },
    { "methodNotImplemented  forward", "OutlookAgent.forward()" },
    { "methodNotImplemented  move", "OutlookAgent.move()" },
    { "methodNotImplemented  reply", "OutlookAgent.reply()" },
    { "methodNotImplemented  sync", "OutlookAgent.sync()" },
    { "methodNotImplemented  toFile", "OutlookAgent.toFile()" },
	{ "InvalidMailMessage", "The mail message may have been deleted - regardless, it is not valid - subject is: ^subject^" },
	{ "InvalidMailMessage  pkg", "com.obnetia.outlook" },
	{ "InvalidMailMessage  severity", "Error" }
  };
}
