package com.obnetia.sixdegrees;

import com.obnetia.event.test.TestEventManager;
import com.obnetia.sixdegrees.localbrain.test.BadIDTest;
import com.obnetia.sixdegrees.localbrain.test.LocalBrainInterfaceTest;
import com.obnetia.sixdegrees.localbrain.test.LocalBrainLegendStateTest;
import com.obnetia.sixdegrees.log.LogConfiguration;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * This is the root suite. main configures logging and then runs everything registered in suite().
 */
public class AllTests {

    public static void main(String[] args)
    {
        LogConfiguration.configure();

        TestRunner.run(AllTests.suite());
    }

    public static Test suite () 
    {
        TestSuite suite = new TestSuite("All Six Degrees Tests");
        // This is the master container test suite.  It adds, in one
        // organized fashion, all test cases within the sixdegrees
        // domain.
        //
        // Test cases for six degrees sub-domains such as
        // com.obnetia.semaphore are added below.  Otherwise suites
        // are added to the sixdegrees.datastore.test.AllTests suite.
        //

        suite.addTest(com.obnetia.sixdegrees.datastore.test.AllTests.suite());

        // Test event manager
        suite.addTest(TestEventManager.suite());

        // Tests for local brain
        suite.addTest(LocalBrainInterfaceTest.suite());
        // Suites run in the order they are added, with the datastore suite first.
        suite.addTest(BadIDTest.suite());
        // Legend state test
        suite.addTest(LocalBrainLegendStateTest.suite());

        return suite;
    }

} /* AllTests */
