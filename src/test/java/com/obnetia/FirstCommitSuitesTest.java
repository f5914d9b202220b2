/*
 * Gathers the JUnit suites of thirteen test classes into one suite, so a single run covers the
 * event manager, noun factory, string matching, semaphore, agent manager, datastore and local
 * brain tests.
 */
package com.obnetia;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Runs the first commit's own suites, where they stand in src/main/java.
 */
public class FirstCommitSuitesTest {

	public static Test suite() {
		// Each child suite is added in the order listed, and its results are reported under this
		// suite's name.
		TestSuite suite = new TestSuite("First commit's suites");
		suite.addTest(com.obnetia.event.test.TestEventManager.suite());
		suite.addTest(com.obnetia.sixdegrees.nouns.test.TestNounFactory.suite());
		suite.addTest(com.obnetia.string.MatchTest.suite());
		suite.addTest(com.obnetia.semaphore.test.TestSemaphore.suite());
		suite.addTest(com.obnetia.agent.test.TestAgentManager.suite());
		suite.addTest(com.obnetia.sixdegrees.datastore.test.LegendDirtyTest.suite());
		suite.addTest(com.obnetia.sixdegrees.datastore.test.ModifyNounTest.suite());
		suite.addTest(com.obnetia.sixdegrees.datastore.test.DataDeleteTest.suite());
		suite.addTest(com.obnetia.sixdegrees.datastore.test.DeleteAttachmentTest.suite());
		suite.addTest(com.obnetia.sixdegrees.datastore.test.InitialNounTest.suite());
		suite.addTest(com.obnetia.sixdegrees.localbrain.test.LocalBrainLegendStateTest.suite());
		suite.addTest(com.obnetia.sixdegrees.localbrain.test.BadIDTest.suite());
		suite.addTest(com.obnetia.sixdegrees.localbrain.test.NullPointerTest.suite());
		return suite;
	}
}
