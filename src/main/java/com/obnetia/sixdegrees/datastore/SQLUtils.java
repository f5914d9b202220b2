package com.obnetia.sixdegrees.datastore;

import org.apache.oro.text.perl.Perl5Util;

/**
 * Helpful SQL-related utility methods.
 */
class SQLUtils
{
	static Perl5Util mPerl = new Perl5Util();
	
	/**
	 * Doubles each single quote for an SQL string literal, so O'Brien becomes O''Brien. Other
	 * characters pass through unchanged.
	 */
	static String escapeString( String query )
	{
		// replace all ' with '' to escape.
		return mPerl.substitute( "s/'/''/g", query );
	}
}
