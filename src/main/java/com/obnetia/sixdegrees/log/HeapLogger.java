package com.obnetia.sixdegrees.log;

import com.obnetia.sixdegrees.JNIService;

import org.apache.log4j.Category;

/**
 * Utility class used to record the current heap memory levels for analysis.
 * To remove the feature, <code>ACTIVE</code> can be set to false
 *
 */
public final class HeapLogger {
    /**
     * Compile-time switch. When false, neither the header line nor any memory sample is logged.
     */
    private static final boolean ACTIVE = true;

    private static Category mLog = Category.getInstance("memory");
    private static long   sStartTime = System.currentTimeMillis();
    
    static {
        if(ACTIVE) {
            // Written once when the class loads. The tab-separated columns match the order of each
            // sample line below.
            mLog.debug("time (ms)\theap size (bytes)\tused heap (bytes)\tprocess size (bytes)");
        }
    }

    public static synchronized void logCurrentMemorySizes() {
        if(ACTIVE) {
            // Elapsed time is measured from class load, not from process start.
            long elapsedTime  = System.currentTimeMillis() - sStartTime;
            long heapSize = Runtime.getRuntime().totalMemory();
            // Used heap is total minus free. For example, 64 MB total with 16 MB free logs 48 MB
            // used.
            long usedHeap = heapSize - Runtime.getRuntime().freeMemory();
            
            long processSize = JNIService.getProcessSize();
            mLog.debug(elapsedTime+"\t"+heapSize+"\t"+usedHeap+"\t"+processSize);
        }
    }
}
