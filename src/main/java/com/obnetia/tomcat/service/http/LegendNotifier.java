package com.obnetia.tomcat.service.http;

import com.obnetia.SixDegreesException;
import com.obnetia.sixdegrees.JNIService;

public class LegendNotifier
{  //Start of class
   //Sending directions
   private final int messageID       = 2341;
   /**
    * Fixed arguments passed unchanged to every signifyLegend call; notifyLegend cannot vary them.
    */
   private final int broadcastFlag   = 2;   
   private final int recipients      = 16;
   private final int wparam          = 4660;
   private final int lparam          = 17185;
   private static boolean libraryLoaded = false;
   private static final String kNativeLibraryName = "LegendNotifier";


   /**
    * Tries the load once when the class initializes; the constructor retries only while
    * libraryLoaded is still false.
    */
   static
   {
      loadLibrary();
   }

   public LegendNotifier()
   {
      if (!libraryLoaded)
      {
         loadLibrary();
      }
   }


   /**
    * Loads the native notifier library when native methods are in use
    */
   public static void loadLibrary() { 

   		//If we are using native methods
   		if (JNIService.usingNativeMethods() == true) {
        	
   			// Read only for the error messages; "." is shown when the property is unset.
   			String libraryPath = System.getProperty("java.library.path", ".");
   			//Tries to load the native library
   			try {   
	      		SixDegreesException.mLog.info(" Loading the native LegendNotify service ... library named "+
	      		System.mapLibraryName(kNativeLibraryName));
	      		System.loadLibrary(kNativeLibraryName);
	      		//Set boolean
	      		libraryLoaded = true;
    		} catch (SecurityException se) {
        		// Load failures are logged and swallowed, leaving libraryLoaded false; a later
        		// notifyLegend then gets an UnsatisfiedLinkError from signifyLegend.
        		SixDegreesException.mLog.error( " Security violation while loading the native LegendNotify Service ... library named -> "+
            		System.mapLibraryName(kNativeLibraryName)+" library path is -> "+libraryPath+" Error Message -> "+se.getLocalizedMessage());
    			//Don't throw anything up, because it is not necessary!   		
 			} catch (UnsatisfiedLinkError ue) {
        		SixDegreesException.mLog.error( " Could not load the native LegendNotify Service ...  library named -> "+
            		System.mapLibraryName(kNativeLibraryName)+" library path is -> "+libraryPath+" Error Message -> "+ue.getLocalizedMessage());
    			//Don't throw anything up, because it is not necessary!  		        		
    		}	
        }

   } 



    /**
     * @throws RuntimeException
     */
   public void notifyLegend() throws RuntimeException {
	
		//If not using native methods, throw RuntimeException
      	if (JNIService.usingNativeMethods() == false) {
            // Keeps the native method from being called while the JNI layer is switched off.
            throw new RuntimeException("JNI SERVICE LAYER - TESTING AND DEBUGGING MODE - LAYER HAS BEEN TURNED OFF ");
      	} //End of if
            
            
      	// Only a negative return counts as failure; zero and positive values are success.
      	if (signifyLegend(broadcastFlag, recipients, messageID, wparam, lparam) < 0) {   
   	     	throw new RuntimeException("Failed to broadcast the windows message !");    
      	} //End of if
      

   } 


   /**
    * The argument order is broadcast flag, recipients, message id, wparam, lparam, and
    * notifyLegend relies on it.
    */
   public native int signifyLegend( int broadcastFlag, int recepients, int msgid, int wparam, int lparam ); 


} //End of class
