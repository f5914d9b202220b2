/*
 * ListResourceBundle that maps error keys to message text. Each error has three rows: the key
 * itself gives the message, "<key>  pkg" gives the package name and "<key>  severity" gives the
 * severity. Some texts contain caret-delimited tokens such as ^throwername^, and this bundle
 * returns them unchanged.
 */
package com.obnetia.portico;

import java.util.Enumeration;
import java.util.ListResourceBundle;

public final class ExceptionResources extends ListResourceBundle
{
	/**
	 * Returns the shared static array itself. ListResourceBundle builds its key lookup from it the
	 * first time a key or the key list is requested.
	 */
	protected Object[][] getContents()
	{
		return mContents;
	}
	// Retrieve an Enumeration of keys in this ListResourceBundle
	public Enumeration getKeys()
	{
		// The keys include the pkg and severity rows, so a caller that walks the keys sees three
		// entries per error, for example noEventMgr, "noEventMgr  pkg" and "noEventMgr  severity".
		return super.getKeys();
	}
	/**
	 * Each row is {key, value}. The suffix keys use two spaces between the name and the suffix, so
	 * a lookup must pass exactly "badThrower  pkg". With a single space getString finds no match
	 * and throws MissingResourceException.
	 */
	static final Object[][] mContents =
		{
		{"noEventMgr", "Cannot Get EventManager"},
		{"noEventMgr  pkg", 	"com.obnetia.portico"},
		{"noEventMgr  severity", 	"Error"},
		{"cannotAddListener", "Cannot Add Event Listener"},
		{"cannotAddListener  pkg", 	"com.obnetia.portico"},
		{"cannotAddListener  severity", 	"Error"},
		{"noPersistenceMgr", "Cannot Get PersistenceManager"},
		{"noPersistenceMgr  pkg", 	"com.obnetia.portico"},
		{"noPersistenceMgr  severity", 	"Error"},
		{"unknownEx", "Unknown problem while registering a signal catcher"},
		{"unknownEx  pkg", 	"com.obnetia.portico"},
		{"unknownEx  severity", 	"Error"},
		{"classNotFound", "Could not load a class registering a signal catcher"},
		{"classNotFound  pkg", 	"com.obnetia.portico"},
		{"classNotFound  severity", 	"Error"},
		{"badThrower", "Cannot instantiate thrower with name ^throwername^"},
		{"badThrower  pkg", 	"com.obnetia.portico"},
		{"badThrower  severity", 	"Error"},
		{"illegalAccess", "Cannot instantiate noun with name ^throwername^"},
		{"illegalAccess  pkg", 	"com.obnetia.portico"},
		{"illegalAccess  severity", 	"Error"},
		{"illegalClass", "^throwername^ not SignalThrower-derived!"},
		{"illegalClass  pkg", 	"com.obnetia.portico"},
		{"illegalClass  severity", 	"Error"},
		{"badThrower2", "Cannot establish thrower with name ^throwername^"},
		{"badThrower2  pkg", 	"com.obnetia.portico"},
		{"badThrower2  severity", 	"Error"},
		{"genericException", "Cannot establish thrower with name ^throwername^"},
		{"genericException  pkg", 	"com.obnetia.portico"},
		{"genericException  severity", 	"Error"},
		{"noThrowersToRemove", "no signal throwers to remove"},
		{"noThrowersToRemove  pkg", 	"com.obnetia.portico"},
		{"noThrowersToRemove  severity", 	"Error"},
		{"noThrowerId", "no ^throweridproperty^ property to be found"},
		{"noThrowerId  pkg", 	"com.obnetia.portico"},
		{"noThrowerId  severity", 	"Error"},
		{"noThrower", "unable to find signal thrower"},
		{"noThrower  pkg", 	"com.obnetia.portico"},
		{"noThrower  severity", 	"Error"},
		{"genericException2", "unable to remove signal thrower"},
		{"genericException2  pkg", 	"com.obnetia.portico"},
		{"genericException2  severity", 	"Error"},
		{"badLegendData", "getFullLegendData - Legend data is null"},
		{"badLegendData  pkg", 	"com.obnetia.portico"},
		{"badLegendData  severity", 	"Error"},
		{"badNoun", "getFullLegendData - Cannot make hashtable from legend data"},
		{"badNoun  pkg", 	"com.obnetia.portico"},
		{"badNoun  severity", 	"Error"},
		{"badLegendData2", "Legend Data from LocalBrain is NULL"},
		{"badLegendData2  pkg", 	"com.obnetia.portico"},
		{"badLegendData2  severity", 	"Error"},
		{"badNounType", "Unknown noun type in findNoun()"},
		{"badNounType  pkg", 	"com.obnetia.portico"},
		{"badNounType  severity", 	"Error"},
		{"unknownRelationName", "syncFileRelation: relation name unknown."},
		{"unknownRelationName  pkg", 	"com.obnetia.portico"},
		{"unknownRelationName  severity", 	"Error"},
		{"nullURL", "syncFileRelation(SaveSync): target file cannot have null URL."},
		{"nullURL  pkg", 	"com.obnetia.portico"},
		{"nullURL  severity", 	"Error"},
		{"nullURL2", "syncFileRelation: source file and target file cannot have null URL."},
		{"nullURL2  pkg", 	"com.obnetia.portico"},
		{"nullURL2  severity", 	"Error"},
	};
}
