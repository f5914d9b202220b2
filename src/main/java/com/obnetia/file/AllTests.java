package com.obnetia.file;

import com.obnetia.file.test.FileAgentTest;
import com.obnetia.sixdegrees.log.LogConfiguration;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * JUnit test suite for the File Agent.
 * 
 * <p>Title: Six Degrees</p>
 * 
 * <p>Class: AllTests</p>
 * 
 * <p>Description: Run the tests for the Six Degrees 
 * File Agent</p>
 */
public class AllTests
{
    /**
     * Kick off the command line test suite
     * 
     * @param args the command line arguments
     */
    public static void main(String [] args)
    {
        // Logging is configured before any test runs, so the log4j categories used by the code
        // under test already have their settings.
        LogConfiguration.configure();
        TestRunner.run(suite());
    }
    
    /**
     * Returns a Test instance that tests the File Agent
     * 
     * @return a Test instance which tests the File Agent
     */
    public static Test suite()
    {
        // Further test suites for the File Agent are added to this one.
        TestSuite suite = new TestSuite("Testing the File Agent");
        suite.addTest(FileAgentTest.suite());
        return suite;
    }
}
