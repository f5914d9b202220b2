/*
 * Collects the XML-RPC tests into one named suite, which main runs with the JUnit text runner
 * after configuring logging.
 */
package com.obnetia.xmlrpc;

import com.obnetia.sixdegrees.log.LogConfiguration;
import com.obnetia.xmlrpc.test.XMLRPCTest;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class AllTests {

    public static void main(String[] args) {
        LogConfiguration.configure();
        TestRunner.run(suite());
    }
    
    public static Test suite() {
        TestSuite suite = new TestSuite("All XML-RPC Tests");

        // XMLRPCTest is the only suite added, so other test classes must be added here to run with
        // it.
        suite.addTest(XMLRPCTest.suite());

    
        return suite;
    } //End of suite method
} //End of class
