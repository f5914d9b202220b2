/*
 * Maps relation class names to numeric IDs read from rows with ID and CLASS_NAME columns; a name
 * absent from the last refresh makes the lookup throw DataStoreException.
 */
package com.obnetia.sixdegrees.datastore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class RelationTypeLookup
{
	private HashMap mClassToID = new HashMap();
	
	public int getClassIDFromName( String className )
		throws DataStoreException
	{
		Integer objectID = (Integer)mClassToID.get( className );
		if (objectID == null)
			throw new DataStoreException("Class: " + className + " Not Defined", null);
		return objectID.intValue();
	}
	
	public void refresh( ResultSet rs )
		throws SQLException
	{
		// The new map replaces the field only after all rows are read, so a failing read keeps the
		// old one.
		HashMap objMap = new HashMap();
		while( rs.next() )
		{
			Integer objectID = new Integer( rs.getInt( "ID" ) );
			String className = rs.getString( "CLASS_NAME" );
			objMap.put(className, objectID);
		}
		mClassToID = objMap;
	}
}
