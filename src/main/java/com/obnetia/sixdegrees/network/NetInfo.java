/*
 * Keeps a cached Vector of this machine's addresses, refreshed on a daemon Timer. The constructor
 * schedules a ScheduledUpdate to run first after 15 seconds and then every UpdateInterval. Each
 * run replaces the cached reference with a new vector from InternetProtocolAddresses.get.
 * getIpAddresses returns the cache or, when asked, refreshes it on the caller's thread. shutdown
 * cancels the timer, and toHtml renders the update counters and cached addresses.
 */
package com.obnetia.sixdegrees.network;

import com.obnetia.SixDegreesException;
import com.obnetia.sixdegrees.collections.TimeInterval;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 *
 * Keeps an updated list of internet protocol addresses
 */
public class NetInfo {

    /**
     *
     * Run within a timer task, the update method will obtain the latest ip-address information
     */
    static class ScheduledUpdate extends TimerTask {
        /**
         * A static nested class, so it reaches the NetInfo state through this explicit reference.
         */
        private final NetInfo netInfo;
    	  ScheduledUpdate(NetInfo aNetInfo) {
    		  netInfo = aNetInfo;
    		  // Counts tasks constructed; the NetInfo constructor creates exactly one.
    		  netInfo.mStats.mTotalNumberOfUpdateIpAddressTasks++;
    	  }
        
        public void run() {
          // Incremented before the lookup, so failed attempts are counted too.
          netInfo.mStats.mTotalNumberOfUpdates++;
          try {
              // Replaces the reference rather than editing the shared Vector; the field is
              // volatile, so other threads see the new vector.
              netInfo.mCachedAddresses = netInfo.mIpAddresses.get();
          }
          catch(Throwable t) {
              // Catching Throwable keeps an exception from escaping run, which would cancel the
              // Timer and stop all future updates.
              SixDegreesException.mLog.error(" Could not update the ip addresses of this machine ", t);
          }
        }
    }
    
    /*------------------------------------------------------------------------
     * Statistics 
     *------------------------------------------------------------------------*/
    
    private class Stats {  
        long mTotalNumberOfUpdateIpAddressTasks = 0;
        long mTotalNumberOfUpdates = 0;

        /**
         * Renders the two counters as a list, then one table row per address in the cache as it
         * stands at that moment.
         */
        synchronized String toHtml() {
	        StringBuffer s = new StringBuffer();
            
            s.append("<ul>");
            s.append("<li>Total number of times the ip addresses have been updated: "+mTotalNumberOfUpdates);
            s.append("<li>Number of \"ScheduledUpdate\" task(s) (should be 1):    "+mTotalNumberOfUpdateIpAddressTasks);
            s.append("</ul>");

	        s.append("<table border=\"1\">");
            s.append("<tr bgcolor=\"#003F7F\">");
	        s.append("<td colspan=\"2\"> <b><font color=\"#FFFFFF\">Internet Protocol Addresses"+"</font></b></td>");
            s.append("</tr>");
            
            String anAddress = null;
            Iterator addresses = mCachedAddresses.iterator();
            int tableRowNumber = 1;
            while(addresses.hasNext()) {
                anAddress = (String) addresses.next();
                s.append("<tr bgcolor=\"#F0F7FF\">");
                s.append("<td colspan=\"2\" bgcolor=\"#7FEFEF\">    Address -> "+anAddress+"      </td>");
                s.append("</tr>");
            }
            s.append("</table>");
	        return s.toString();
        }
    }
    
    /*------------------------------------------------------------------------
     * NetInfo Implementation
     *------------------------------------------------------------------------*/
    
    // Utilities
    static Category mLog = Category.getInstance("com.obnetia.collections.NetInfo");
    
    private Timer mInformationCollector;
    
    private Stats mStats = null;
	
    private final static boolean debug = true;

    InternetProtocolAddresses mIpAddresses = new InternetProtocolAddresses();
    /**
     * Starts empty, so getIpAddresses(false) returns an empty vector until the first timer run at
     * about 15 seconds.
     */
    private volatile Vector    mCachedAddresses = new Vector();
    
    /*------------------------------------------------------------------------
     * Interface
     *------------------------------------------------------------------------*/

    /**
     * NetInfo constructor which utilizes TimeInterval to set the update DataCollectionTime
     */
    public NetInfo(final TimeInterval UpdateInterval) {
        mStats = new Stats();
        // The true flag makes the timer thread a daemon, so it does not keep the JVM alive.
        mInformationCollector = new Timer(true);
        
        // Fixed-delay scheduling: with a 60-second interval, runs happen at roughly 15 s, 75 s,
        // 135 s, with later runs shifting if one is late.
        mInformationCollector.schedule(new ScheduledUpdate(this), 15*1000, UpdateInterval.milliseconds());
    }
    
    /**
     * @return Vector of internet protocol addresses
     */
    public Vector getIpAddresses(boolean forceUpdate) throws SixDegreesException {
        // A forced update does the lookup on the caller's thread, can throw SixDegreesException,
        // and also refreshes the cache for later callers.
        if(forceUpdate)
            mCachedAddresses = mIpAddresses.get();
        return mCachedAddresses;
    }

    /**
     * Shutdown the update timer
     */
    public void shutdown() {
        // Timer.cancel lets a running task finish, and nulling the field makes a second shutdown
        // call do nothing.
        synchronized(mIpAddresses) {
            if (mInformationCollector != null) {
                mInformationCollector.cancel(); // Removes all tasks from queue; then finishes task in progress
                mInformationCollector = null;
            }
        }
    }

    /**
     * Return a string suitable for inclusion in a web page.
     */
    public String toHtml() {
        StringBuffer str = new StringBuffer();

        // Heading first, then the Stats block, which includes the address table.
        str.append("<b>NetInfo Status</b><p>");
        str.append(mStats.toHtml());

        return str.toString();
    }
}
