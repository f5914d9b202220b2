package com.obnetia.string;

import com.obnetia.sixdegrees.log.LogConfiguration;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.Category;

public class MatchTest extends TestCase{
   /**
    * The logging category for the string match test 
    */
   static Category mLog = Category.getInstance("com.obnetia.string");
   
    /**
     * @param name
     */
    public MatchTest(String name) {
        super(name);
    }

    /**
     * Loads a class by name, turning a missing class into a NoClassDefFoundError.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error, so suite() declares no checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Runs the suite with the text test runner
     * @see junit.textui.TestRunner
     */
    public static void main(String[] args) {
        LogConfiguration.configure();
        TestRunner.run(suite());
    }

    private static Class matchTestClass;

    /**
     * @see junit.framework.TestSuite
     */
    public static Test suite() {
        // Caches the Class on first call, so later calls skip the reflective lookup by name.
        return new TestSuite(matchTestClass != null ? matchTestClass 
                                                    : (matchTestClass = classForName("com.obnetia.string.MatchTest")));
    }

    /**
     * Tests to see whether two strings are similar or not for 
     * information retrieval
     */
    public void testApprox(){
    	// A nonzero result means similar and zero means not; names differing only in extension
    	// count as similar, while a shared ".doc" suffix alone does not.
    	assertTrue(StringMatch.approx("UserPersonas.doc", "UserPersonas.pdf") != 0);
    	assertTrue(StringMatch.approx("The Rain In Spain", "Falls Mainly On The Plain") == 0);
    	assertTrue(StringMatch.approx("UserPersonas.doc", "Lemonade.doc") == 0);
    }

    /**
     * Tests whether the approximate match is insensitive to case changes
     */
    public void testCaseInsensitive(){
    	// Only the case of the first letter differs here.
    	assertTrue("approx should not care about the case of the first letter of a string!",
    		StringMatch.approx("Info", "info") != 0);
    }

    /**
     * Test the LCS length method for correctness
     */
	public void testLCS(){
        // "foo" and "goo" share "oo", giving 2; "doo" lies wholly inside "doodoo", giving 3.
        assertTrue(StringMatch.lcsLength("foo", "goo") == 2);
        assertTrue(StringMatch.lcsLength("doo", "doodoo") == 3);
        assertTrue(StringMatch.lcsLength("admin@example.com", "user@example.org") == 9);    
	}
    
}
