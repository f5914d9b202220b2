/*
 * Maps noun class names to numeric IDs and IDs to table names, both loaded from rows with ID,
 * CLASS_NAME and TABLE_NAME columns. Until refresh has loaded a row for a name or ID, every lookup
 * of it throws DataStoreException.
 */
package com.obnetia.sixdegrees.datastore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class NounTypeLookup
{
	private HashMap mClassToID = new HashMap();
	private HashMap mIDToTable = new HashMap();
	
	public int getIDFromClassName( String className )
		throws DataStoreException
	{
		Integer objectID = (Integer)mClassToID.get( className );
		if (objectID==null)
			throw new DataStoreException(className + " Not Defined.", null);
		return objectID.intValue();
	}
	
	public String getTableFromClass( String className )
		throws DataStoreException
	{
		return getTableFromID( getIDFromClassName( className ) );
	}

	public String getTableFromID( int objectID )
		throws DataStoreException
	{
		String tableName = (String)mIDToTable.get( new Integer( objectID ) );
		if (tableName==null)
			throw new DataStoreException("ID " + objectID + " Not Defined", null);
		return tableName;
	}

	public void refresh( ResultSet rs )
		throws SQLException
	{
		// Rows fill fresh maps, and these replace the fields only after the whole result set is
		// read, so an SQLException partway through keeps the previous lookup; a repeated
		// CLASS_NAME or ID keeps the value from its last row.
		HashMap classToIDMap = new HashMap();
		HashMap idToTableMap = new HashMap();
		while( rs.next() )
		{
			Integer objectID = new Integer( rs.getInt( "ID" ) );
			String className = rs.getString( "CLASS_NAME" );
			String tableName = rs.getString( "TABLE_NAME" );
			classToIDMap.put(className, objectID);
			idToTableMap.put(objectID, tableName);
		}
		mClassToID = classToIDMap;
		mIDToTable = idToTableMap;
	}
}
