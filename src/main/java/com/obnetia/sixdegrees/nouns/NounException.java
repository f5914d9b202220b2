/*
 * Noun-layer exception built either around a caught exception, which is also kept in
 * mSourceException, or from a package path, an identifier and a default text.
 */
package com.obnetia.sixdegrees.nouns;

import com.obnetia.SixDegreesException;

public class NounException extends SixDegreesException
{
	public NounException (String identifier, Exception e) 
	{
		super(identifier, e);
		mSourceException = e;
	}

	public NounException (String packagePath, String id, String defaultString)	
	{
		super(packagePath, id, defaultString);
	}
}
