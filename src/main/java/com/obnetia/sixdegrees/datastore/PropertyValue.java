/*
 * Holds an ordered list of values for one property; getValue() returns the first and throws if
 * none were added.
 */
package com.obnetia.sixdegrees.datastore;

import java.util.Vector;

public class PropertyValue
{
	private Vector mValues;
	
	public PropertyValue()
	{
		mValues = new Vector();
	}
	
	public void addValue(Object obj)
	{
		mValues.add( obj );
	}
	
	public Object getValue()
	{
		return mValues.get(0);
	}
	
	public Object getValue( int i )
	{
		return mValues.get( i );
	}
	
	public int getValueCount()
	{
		return mValues.size();
	}
}
