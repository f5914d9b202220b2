package com.obnetia.sixdegrees;

import com.obnetia.SixDegreesException;

import org.apache.log4j.Category;

/**
 * A utility class used to configure access to the JNI lib.
 *
 */
public class JNIService
{

    /**
     * This is a constant true, so usingNativeMethods always returns true and useNativeMethods has
     * nothing to switch.
     */
    private static final boolean USING_NATIVE_METHODS = true;

    /**
     * This flag is read and written only while holding the JNIService class lock in init.
     */
    private static boolean sIsInitialized = false;

    private static final String kNativeLibraryName = "JNIService";

    private static Category mLog = 
        Category.getInstance(JNIService.class.getName());


    /**
     * Use the native JNIService implementation. Native methods are
     * always used, so this does nothing.
     */
    public static void useNativeMethods()
    {
        // No-op
    }

    /**
     * Whether the JNIService is using native methods implementation.
     * @return true if native methods are used, false if an alternative,
     *         pure-java, implementation will be used in its place.
     */
    public static boolean usingNativeMethods()
    {
        return USING_NATIVE_METHODS;
    }

    /**
     * Initializes the JNIService. This function loads up the native
     * library and registers a shutdown hook, once.
     */
    public static void init()
    {
        // Synchronize so we only have one thread trying to load
        // the shared lib at a time
        synchronized ( JNIService.class ) {

            // The flag makes init run only once, so later calls neither reload the library nor
            // register another shutdown hook.
            if (!sIsInitialized) {
                // We're not initialized
                loadLibrary();

                // Add a shutdown hook to de-initialize the JVM.
                Runtime.getRuntime().addShutdownHook(
                    new Thread() {
                        public void run() {
                            mLog.debug("shutting down the JNIService");
                            try {
                                // shutdown
                                JNIService.shutdown();
                            }
                            catch (SixDegreesException e) {
                                // A failure in native shutdown is logged here and not propagated
                                // out of the shutdown hook.
                                e.logException("error shutting down JNIService");
                            }
                            return;
                        }
                    }
                );
                // This is set even when loadLibrary only logged a failure, because loadLibrary
                // never throws. Later init calls do not retry the load.
                sIsInitialized = true;
            } 

        } /* JNIService */

    } /* init() */

    /**
     * Loads the JNI native library, logging an error if it cannot be loaded.
     */
    public static void loadLibrary()
    {
        // The library path is read only for the error messages. It defaults to "." when the
        // property is unset.
        String libPath = System.getProperty("java.library.path", ".");

        try {
            // mapLibraryName gives the platform file name, e.g. libJNIService.so on Linux or
            // JNIService.dll on Windows.
            mLog.info(
                " Loading the native JNI service ... "+
                "library named "+ System.mapLibraryName(kNativeLibraryName));
            // Load the shared library
            System.loadLibrary(kNativeLibraryName); 
        }
        catch (SecurityException se) {
            SixDegreesException.mLog.error(
                " Security violation while loading the native JNI Service ... "+
                "library named -> "+
                System.mapLibraryName("JNIService") +
                " library path is -> " + libPath +
                " Error Message -> "+se.getLocalizedMessage()
            );
        }
        catch (UnsatisfiedLinkError ule) {                
            SixDegreesException.mLog.error(
                " Could not load the native JNI Service ...  "+
                "library named -> "+
                System.mapLibraryName("JNIService") +
                " library path is -> " + libPath +
                " Error Message -> "+ule.getLocalizedMessage()
            );
        }

        // Load failures are logged, not thrown. A missing library then surfaces as
        // UnsatisfiedLinkError on the first native call.
        return;
    }

    /** 
     * Clean up any memory or resources allocated by the JNIServer,
     * and shutdown.
     * @throws SixDegreesException if the native library could not 
     *         be shutdown.
     */
    private static native void shutdown() throws SixDegreesException;

    
    /** 
     * gets the total working set memory size of the current process in bytes.
     * </BR>
     * This method is for code profiling and debug usage. 
     * <B>NOTE:</B> This function is implemented via a native call.
     */
    public static native long getProcessSize();


    /** 
     * gets the ip addresses of the local host.
     * </BR>
     * This method is for debug usage. 
     * <B>NOTE:</B> This function is implemented via a native call.
     */
    public static native String getIpAddresses();

} /* JNIService */
