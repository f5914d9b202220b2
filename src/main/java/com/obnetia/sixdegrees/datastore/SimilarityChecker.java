/*
 * Calls two file names similar when, after the last dot and everything after it are dropped,
 * StringMatch.approx scores them above 70.
 */
package com.obnetia.sixdegrees.datastore;

import com.obnetia.string.StringMatch;

public final class SimilarityChecker
{
	private static final float kSimilarNamesPercentage = 70f;
	
	public static boolean haveSimilarNames( String filename1,
										   String filename2 )
	{
		//TODO - doesn't trim off directory, path.
		
		filename1 = trimFilename( filename1 );
		filename2 = trimFilename( filename2 );
		
		float similarity = StringMatch.approx( filename1, filename2 );
		// The test is strict, so a score of exactly 70 counts as not similar.
		if (similarity > kSimilarNamesPercentage)
			return true;
		else
			return false;
	}
	
	private static String trimFilename( final String filename )
	{
		// For example "report.v2.doc" becomes "report.v2", a name without a dot is kept whole, and
		// ".profile" becomes empty.
		int suffixIndex = filename.lastIndexOf( '.' );
		String name = "";
		if (suffixIndex != -1)
			name = filename.substring( 0, suffixIndex );	
		else
			name = filename;
		return name;
	}
}
