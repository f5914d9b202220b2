/*
 * Configures log4j once per JVM, choosing its source from the system properties tomcat.home and
 * altlogging. Without tomcat.home it falls back to BasicConfigurator. When altlogging is "1", it
 * reads conf/altlog4j.xml and sends System.out and System.err to logs/SixDegrees.log. Otherwise it
 * reads conf/log4j.xml. A static flag makes later calls do nothing, and configure(boolean) can
 * force the alternate path without reading altlogging.
 */
package com.obnetia.sixdegrees.log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.xml.parsers.FactoryConfigurationError;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Configures the log4j system based on an xml configuration file.
 */
public class LogConfiguration {
     /**
      * Set after the first configure call, including calls that fell back to BasicConfigurator, so
      * a failed setup is not retried.
      */
     private static boolean mIsConfigured   = false;
     private static final String mTomcatHomeProperty = "tomcat.home";
     private static String mAltLoggingProperty = "altlogging";
     
     private static final String mConfigPath    = "/conf/log4j.xml";
     private static final String mAltConfigPath = "/conf/altlog4j.xml";

     /**
      * Held statically and not closed here, because System.out and System.err write to it for the
      * life of the JVM.
      */
     private static PrintStream mLogFile = null;
     

    /**
     * configure with alternate configuration path.
     * redirects standard error and standard output to "tomcat.home"/logs/SixDegrees.log
     */
    private static void altConfig(String tomcatHome, String altConfigPath) {
        try {
            DOMConfigurator.configure(altConfigPath);
        }
        catch(FactoryConfigurationError e) {
            System.err.println("LogConfiguration: Problem reading XML File, defaulting to BasicConfigurator: " + e.getMessage());
            BasicConfigurator.configure();
        }
        try {
            // The true flag opens the file in append mode, so output from each run is added after
            // earlier runs.
            mLogFile = new PrintStream(new FileOutputStream(tomcatHome+"/logs/SixDegrees.log", true));
            System.setErr(mLogFile);
            System.setOut(mLogFile);
        }
        catch(FileNotFoundException e) {
            // log4j is already configured from XML at this point, so BasicConfigurator adds a
            // console appender on top of it, and System.out and System.err are left unchanged.
            basicConfig();
        }
    }

    /**
     * utility methods
     */
    private static void basicConfig() {
        System.err.println("LogConfiguration: tomcat.home must be set. Defaulting to BasicConfigurator.");
        BasicConfigurator.configure();
    }


    /** Use the DOMConfigurator to configure log4j. */
    private static void configDOM(String configPath) {
        try {
            DOMConfigurator.configure(configPath);
        }
        catch(FactoryConfigurationError e) {
            System.err.println("LogConfiguration: Problem reading XML File, defaulting to BasicConfigurator: " + e.getMessage());
            BasicConfigurator.configure();
        }
    }

    /**
     * expects tomcat.home to be a system property.
     * Looks for log4j.xml to configure log4j.
     */
    public static void configure() {
        String tomcatHome = null;
        String altConfigPath = null;
        String altLogging = null;

        // Example: tomcat.home=/opt/tc with altlogging unset reads /opt/tc/conf/log4j.xml; with
        // altlogging=1 it reads /opt/tc/conf/altlog4j.xml and writes to
        // /opt/tc/logs/SixDegrees.log.
        if(mIsConfigured==false) {
            tomcatHome = System.getProperty(mTomcatHomeProperty);
            if(tomcatHome==null) {
                basicConfig();
            }
            else { 
                altLogging = System.getProperty(mAltLoggingProperty);
                if(altLogging==null) {
                    altConfigPath = tomcatHome+mConfigPath;
                    configDOM(altConfigPath);
                }
                else if(altLogging.equals("1")) {
                    altConfigPath = tomcatHome+mAltConfigPath;
                    altConfig(tomcatHome, altConfigPath);
                }
                else { //set to any value other than a one to use xml log4j
                    altConfigPath = tomcatHome+mConfigPath;
                    configDOM(altConfigPath);
                }
            }
            mIsConfigured = true;
        }
    }


  /**
   * expects tomcat.home to be a system property
   */
    public static void configure(boolean altPath) {
        String altConfigPath = null;
        if(mIsConfigured==false) {
            // True ignores the altlogging property entirely; false delegates to configure(), which
            // still reads it.
            if(altPath==true) {
                String tomcatHome = System.getProperty(mTomcatHomeProperty);
                if(tomcatHome==null) {
                    basicConfig();
                }
                else {
                    altConfigPath = tomcatHome+mAltConfigPath;
                    altConfig(tomcatHome, altConfigPath);
                }
            }
            else
                configure();
        }
        // On the false branch configure() has already set the flag, so this line only matters for
        // the alternate path.
        mIsConfigured = true;
    }


}
