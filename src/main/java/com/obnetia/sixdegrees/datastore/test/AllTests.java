/*
 * Gathers the datastore test suites into one suite in the order they are added; main configures
 * logging before running that suite in the text runner.
 */
package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.sixdegrees.log.LogConfiguration;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class AllTests
{
	public static void main( String[] args )
	{
		LogConfiguration.configure();
		TestRunner.run( suite() );
	}
	
	public static Test suite()
	{
		TestSuite suite = new TestSuite( "All Datastore Tests" );
		suite.addTest( DataStoreTest.suite() );
		suite.addTest( MoreLegendDataTest.suite() );
		suite.addTest( LegendDirtyTest.suite() );
		suite.addTest( ModifyNounTest.suite() );
		suite.addTest( DataDeleteTest.suite() );
		suite.addTest( DeleteAttachmentTest.suite() );
		suite.addTest( InitialNounTest.suite() );
		return suite;
	}
}
