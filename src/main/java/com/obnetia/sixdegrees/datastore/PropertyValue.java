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
		Object o = mValues.get(0);
		return o;
	}
	
	public Object getValue( int i )
	{
		Object o = mValues.get( i );
		return o;
	}
	
	public int getValueCount()
	{
		return mValues.size();
	}
}
