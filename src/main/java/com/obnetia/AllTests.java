/*
 * Gathers several server-side JUnit suites into one suite and, when run as a program, sets up
 * logging and then runs that suite with the text runner.
 */
package com.obnetia;

import com.obnetia.sixdegrees.log.LogConfiguration;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllTests {

	public static void main(String[] args) {
		// Logging is configured before any suite runs, so tests that log have the setup in place.
		LogConfiguration.configure();	
		junit.textui.TestRunner.run(suite());
	}

	public static Test suite() {
		TestSuite suite = new TestSuite("All Java Server-side Unit Tests");
		suite.addTest(com.obnetia.semaphore.test.TestSemaphore.suite());
		suite.addTest(com.obnetia.sixdegrees.AllTests.suite());
		suite.addTest(com.obnetia.string.MatchTest.suite());
		suite.addTest(com.obnetia.xmlrpc.AllTests.suite());
		suite.addTest(com.obnetia.agent.test.TestAgentManager.suite());
		return suite;
	}

}
