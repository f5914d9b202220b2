/*
 * Stores typed values per agent in one properties file for each agent, inside a per-user data
 * directory. The constructor picks and creates that directory once for the singleton returned by
 * getInstance. getProperty and setProperty turn an agent URL into a file base name, then load that
 * file into a Properties object cached under the full URL. Values are written as "Type~text"
 * strings by objectToString and read back by stringToObject. A write rewrites the whole file for
 * that agent. Reads and writes of the cache and files are serialized on mSyncLock.
 */
package com.obnetia.sixdegrees.preference;

import com.obnetia.SixDegreesException;
import com.obnetia.sixdegrees.URL.URLGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Category;

/**
 * Persistence Manager used by SixDegrees.
 *
 */
public class PersistenceManager
{
	static Category mLog = Category.getInstance("com.obnetia.sixdegrees.preference.PersistenceManager");

	/**
	 * Directory that holds every agent's properties file; it is set by the constructor before any
	 * instance method can build a file name from it.
	 */
	private static String mPropertyFilePath = null;
	private static final String mPropertyExtension = ".properties";
	/**
	 * Cache from full agent URL to its loaded Properties; it is filled lazily on first access and
	 * emptied only by reset.
	 */
	private HashMap	mPropertiesMap = null;
	private static PersistenceManager mPersistanceMgr = null;
	/**
	 * Guards mPropertiesMap together with the file reads and writes, so a load, change and store
	 * for one agent cannot interleave with another call.
	 */
	private Object mSyncLock = new Object();
	private Object mDataPathLock = new Object();

	private PersistenceManager() throws SixDegreesException
	{
		ResourceBundle mResources = ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources", Locale.getDefault());

		String osName = System.getProperty("os.name");
		StringBuffer dataPath;

		int errorCount = 0;
		File datapath = null;

		// On Mac the data lives under the user's Library/Application Support, with two nested
		// application folders; each missing level is created in turn so the deepest mkdir has an
		// existing parent.
		if(osName.lastIndexOf("Mac") >= 0)
		{
			dataPath= new StringBuffer();
			dataPath.append(System.getProperty("user.home"));
			dataPath.append(File.separatorChar);
			dataPath.append("Library");
			dataPath.append(File.separatorChar);
			dataPath.append("Application Support");
        datapath= new File(dataPath.toString());
        
        if(!datapath.exists())
        {
            if(!datapath.mkdir())
                errorCount++;
        }
        

			dataPath.append(File.separatorChar);
			dataPath.append("Creo");
			 datapath= new File(dataPath.toString());
        if(!datapath.exists())
        {
            if(!datapath.mkdir())
                errorCount++;
        }
        

			dataPath.append(File.separatorChar);
			dataPath.append("SixDegrees");
			 datapath= new File(dataPath.toString());
        if(!datapath.exists())
        {
            if(!datapath.mkdir())
                errorCount++;
        }
        

        // Failures are counted rather than thrown at once; the reported path is the last level
        // tried, not necessarily the one that failed.
        if(errorCount > 0)
        {
            SixDegreesException dataException= new SixDegreesException(mResources.getString("cannotCreateDir  pkg"), "cannotCreateDir", mResources.getString("cannotCreateDir"));
            dataException.setSeverity(SixDegreesException.kSeverity_Error);
				Hashtable paramTable= new Hashtable();
				paramTable.put("datadir", datapath.getAbsolutePath());
            dataException.setParamList(paramTable);
            throw dataException;
        }

			mPropertyFilePath = dataPath.toString();
		}
		else
		{
			// Elsewhere the directory is a sibling of the working directory named after the login
			// user, e.g. working dir /opt/app/bin and user bob give /opt/app/bin/../bob.
			dataPath= new StringBuffer();
			dataPath.append(System.getProperty("user.dir"));
		datapath= new File(dataPath.toString());
        // The working directory itself is never created, only checked, because the user folder is
        // made beside it.
        if(!datapath.exists())
            errorCount++;

			dataPath.append(File.separatorChar);
		dataPath.append("..");
			dataPath.append(File.separatorChar);
		dataPath.append(System.getProperty("user.name"));
        datapath= new File(dataPath.toString());
        if(!datapath.exists())
        {
            if(!datapath.mkdir())
                errorCount++;
        }
    			
        if(errorCount > 0)
        {
            SixDegreesException dataException= new SixDegreesException(mResources.getString("cannotCreateDir  pkg"), "cannotCreateDir", mResources.getString("cannotCreateDir"));
            dataException.setSeverity(SixDegreesException.kSeverity_Error);
				Hashtable paramTable= new Hashtable();
				paramTable.put("datadir", datapath.getAbsolutePath());
            dataException.setParamList(paramTable);
            throw dataException;
        }

		mPropertyFilePath = dataPath.toString();
	}
	
		mPropertiesMap = new HashMap();
		// Confirms the chosen directory exists; if it cannot be created this throws and the
		// constructor fails.
		getStorageDirectory();
	}	


	private String composePropertiesFileName(String agentName)
	{
		// Joins directory, separator, base name and ".properties", e.g. "/home/bob" and "LB" give
		// "/home/bob/LB.properties".
		return new StringBuffer(String.valueOf(mPropertyFilePath)).append(File.separatorChar).append(agentName).append(mPropertyExtension).toString();
	}

	/**
	 * Gets the PersistenceManager instance.
	 *
	 */

	public static synchronized PersistenceManager getInstance() throws SixDegreesException 
	{
		// Lazy creation inside a synchronized method; if the constructor throws, the field stays
		// null and the next call tries again.
		if (mPersistanceMgr == null)
		{		
			mPersistanceMgr = new PersistenceManager();
		}
		return mPersistanceMgr;
	}

	/**
	 * Gets property for a given agent url and property name.
	 * @return	Object	persisted value of the property. NULL if the value not found
	 * @param 	agentUrl	full URL to the agent (Light or heavy or abstract)
	 * @param 	property 	property name
	 * @exception SixDegreesException
	 */

	public Object getProperty(String agentUrl, String property) throws SixDegreesException
	{
		if (agentUrl == null) return null;
	
	    try
		{
			synchronized(mSyncLock)
			{
				Object propertyValue = null;
				StringBuffer fileName = new StringBuffer();

				// decomposeAgentURL fills fileName with the base name used for the file on disk; a
				// false result or an empty URL is rejected before any file is touched.
				if ( ! URLGenerator.decomposeAgentURL(agentUrl, fileName) || agentUrl.length() == 0)
				{
					throw new SixDegreesException("PersistenceManager: illegal agent url = "+agentUrl, null);
				}
			
				Properties props = null;
	
			// The cache is keyed by the full URL while the file is keyed by the decomposed name,
			// so two URLs with the same name share a file but get separate cached copies.
			props = (Properties)mPropertiesMap.get(agentUrl);
				if(props == null)
				{
					props = loadPropertiesFromFile(fileName.toString());
					mPropertiesMap.put(agentUrl, props);
				}
		
				
				// A missing key gives null from getProperty, which stringToObject passes through
				// as null.
				propertyValue = stringToObject(props.getProperty(property));
	
				return propertyValue;
			}
		}
		catch(IOException e)
		{
			// Only IOException is wrapped here; the SixDegreesException for a bad URL or stored
			// format propagates unchanged.
			ResourceBundle mResources= ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources", Locale.getDefault());
			SixDegreesException ie= new SixDegreesException(mResources.getString("cannotGetProperty  pkg"), "cannotGetProperty", mResources.getString("cannotGetProperty"));
			ie.setSeverity(SixDegreesException.kSeverity_Error);
			Hashtable paramTable= new Hashtable();
			paramTable.put("agenturl", agentUrl);
			ie.setSourceException(e);
			ie.setParamList(paramTable);
			throw ie;
		}
	}

	public File getStorageDirectory() throws SixDegreesException
	{
		ResourceBundle mResources = ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources", Locale.getDefault());
		File datapath= null;

		try
		{
			synchronized(mDataPathLock)
			{
				// Checked on every call, so a directory deleted while running is created again on
				// the next call.
				datapath = new File(mPropertyFilePath);
				if(!datapath.exists())
				{
					if(!datapath.mkdir())
					{
						SixDegreesException dataException= new SixDegreesException(mResources.getString("cannotCreateDir  pkg"), "cannotCreateDir", mResources.getString("cannotCreateDir"));
				dataException.setSeverity(SixDegreesException.kSeverity_Error);
						Hashtable paramTable= new Hashtable();
						paramTable.put("datadir", datapath.getAbsolutePath());
				dataException.setParamList(paramTable);
				throw dataException;
			}
		}
			}
		}// end of try
		catch(SecurityException e)
		{
			SixDegreesException dataException= new SixDegreesException(mResources.getString("cannotCreateDir2  pkg"), "cannotCreateDir2", mResources.getString("cannotCreateDir2"));
			dataException.setSeverity(SixDegreesException.kSeverity_Error);
			Hashtable paramTable= new Hashtable();
			paramTable.put("datadir", datapath.getAbsolutePath());
			dataException.setParamList(paramTable);
			throw dataException;
		}// end of catch.
		
		return datapath;
	}

	
	private Properties loadPropertiesFromFile(String agentName) throws SixDegreesException,IOException
	{	
		Properties props = new Properties();
		String fileNameAndPath = composePropertiesFileName(agentName);
		File file = new File(fileNameAndPath);
		// A missing file is not an error: the agent simply starts with an empty Properties.
		if(file.exists())
		{
			FileInputStream istream = new FileInputStream(file);
			try {
				props.load(istream);
			} finally {
				// The stream is closed in finally so a parse error in load does not leave the file
				// open.
				istream.close();
			}
		}
		return props;
	}
	
	/**
	 * Driver for testing.
	 * @param args 
	 * 
	 */
	public static void main(String[] args)
	{
		try
		{
			PersistenceManager pm = getInstance();
			String agentUrl = URLGenerator.generateAgentURL("com.obnetia.sixdegrees.LB");
			pm.setProperty(agentUrl , "HasTrolled", Boolean.TRUE);

			Object bb = pm.getProperty(agentUrl , "HasTrolled");
			System.out.println(bb.toString());
			pm.setProperty(agentUrl , "HasTrolled", Boolean.FALSE);

			bb = pm.getProperty(agentUrl, "HasTrolled");
			System.out.println(bb.toString());
			pm.setProperty(agentUrl , "TestClear", Boolean.TRUE);

			bb = pm.getProperty(agentUrl , "TestClear");
			System.out.println(bb.toString());
			// After reset the next setProperty reloads the file from disk, so TestClear is read
			// back from the stored file rather than from the cache.
			pm.reset();
			pm.setProperty(agentUrl , "HasTrolled", Boolean.TRUE);

			bb = pm.getProperty(agentUrl , "TestClear");
			System.out.println(bb);

			agentUrl = URLGenerator.generateAgentURL("com.obnetia.sixdegrees.Outlook");
			pm.setProperty(agentUrl , "Root", "d:\\documents");

			bb = pm.getProperty(agentUrl , "Root");
			System.out.println(bb);

			pm.setProperty(agentUrl , "IntegerProperty", new Integer(123456));
			bb = pm.getProperty(agentUrl , "IntegerProperty");
			System.out.println(bb.toString());
			pm.setProperty(agentUrl , "LongProperty", new Long(654321));
			bb = pm.getProperty(agentUrl , "LongProperty");
			System.out.println(bb.toString());
			pm.setProperty(agentUrl , "DateProperty", new Date(1000000));
			Date dd = (Date)pm.getProperty(agentUrl , "DateProperty");
			System.out.println(dd.toString());
			pm.setProperty(agentUrl , "DoubleProperty", new Double(3.1415926));
			bb = pm.getProperty(agentUrl , "DoubleProperty");
			System.out.println(((Double)bb).toString());

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Tags each supported type so stringToObject can rebuild it, e.g. Integer 123456 becomes
	 * "Integer~123456" and a Date is saved as its epoch milliseconds, so new Date(1000000) becomes
	 * "Date~1000000".
	 */
	private String objectToString(Object value) throws SixDegreesException
	{
		if (value instanceof Integer) return "Integer~"+value.toString();
		if (value instanceof Long) return "Long~"+value.toString();
		if (value instanceof Boolean) return "Boolean~"+value.toString();
		if (value instanceof String) return "String~"+value.toString();
		if (value instanceof Double) return "Double~"+value.toString();
		if (value instanceof Date) return "Date~"+(new Long(((Date)value).getTime())).toString();

	// Any other type is refused with badPropertyType; setProperty handles null before calling
	// here, so value is not null at this point.
	ResourceBundle mResources = ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources", Locale.getDefault());
	SixDegreesException ie= new SixDegreesException(mResources.getString("badPropertyType  pkg"), "badPropertyType", mResources.getString("badPropertyType"));
	ie.setSeverity(SixDegreesException.kSeverity_Error);
	Hashtable paramTable= new Hashtable();
	paramTable.put("propertyvalue", value.toString());
	ie.setParamList(paramTable);
	throw ie;
}

	/**
	 * Clears the cached properties of all agents.
	 * 
	 */
	public void reset()
	{
		// Only the in-memory cache is dropped; files on disk are kept and are read again on the
		// next access.
		synchronized(mSyncLock)
		{
			mPropertiesMap.clear();
		}
	}

	/**
	 * Stores property for a given agent url and property name.
	 * 
	 * @param 	agentUrl	full URL to the agent (Light or heavy or abstract)
	 * @param 	property 	property name
	 * @param 	value 		property value; null removes the property
	 * @exception SixDegreesException
	 */
	public void setProperty(String agentUrl, String property, Object value) throws SixDegreesException
	{
		ResourceBundle mResources = ResourceBundle.getBundle("com.obnetia.foundation.ExceptionResources", Locale.getDefault());

	try
	{
			synchronized(mSyncLock)
			{
				StringBuffer fileName = new StringBuffer();

			if (!URLGenerator.decomposeAgentURL(agentUrl, fileName) || agentUrl.length()==0)
		{
			SixDegreesException ie= new SixDegreesException(mResources.getString("badAgentUrl  pkg"), "badAgentUrl", mResources.getString("badAgentUrl"));
			ie.setSeverity(SixDegreesException.kSeverity_Error);
				Hashtable paramTable= new Hashtable();
				paramTable.put("agenturl", agentUrl);
			ie.setParamList(paramTable);
			throw ie;
		}
		
		Properties props = null;

			// The cached Properties is loaded or created first, so a new key is added to whatever
			// the file already held instead of replacing it.
			props = (Properties)mPropertiesMap.get(agentUrl);
			if(props == null)
			{
				props = loadPropertiesFromFile(fileName.toString());
				mPropertiesMap.put(agentUrl, props);
			}

			// A null value deletes the key, and the file is still rewritten without it.
			if (value == null)
			{
				props.remove(property);
			}
			else
			{
			props.setProperty(property, objectToString(value));
			}

			// The whole Properties of this agent is written on every change, while still holding
			// mSyncLock.
			storePropertiesToFile(fileName.toString(), props);
			}
		}
		catch(IOException e)
			{
			SixDegreesException ie= new SixDegreesException(mResources.getString("cannotWriteProperty  pkg"),"cannotWriteProperty", mResources.getString("cannotWriteProperty"));
			ie.setSeverity(SixDegreesException.kSeverity_Error);
				Hashtable paramTable= new Hashtable();
				paramTable.put("agenturl", agentUrl);
				ie.setSourceException(e);
			ie.setParamList(paramTable);
			throw ie;
		}
	}	
	
	private void storePropertiesToFile(String agentName, Properties props) throws IOException
	{
		String fileNameAndPath = composePropertiesFileName(agentName);
		File file = new File(fileNameAndPath);
		// FileOutputStream truncates any existing file, so the file holds exactly what props
		// contains after this call.
		FileOutputStream ostream = new  FileOutputStream(file);
		try {
			props.store(ostream, null);
		} finally {
			ostream.close();
		}
	}


	private Object stringToObject(String data) throws SixDegreesException
	{
		if (data==null) return null;
		// The split is at the first '~', so a String value may itself contain '~': "String~a~b"
		// gives prefix "String" and value "a~b".
		int pi = data.indexOf('~');
		if (pi >= 0)
		{
			String value = data.substring(pi+1);
			String prefix= data.substring(0, pi);
			if (prefix.equals("Integer"))
			{
				// Malformed numeric text makes these constructors throw NumberFormatException,
				// which is unchecked and not wrapped.
				return new Integer(value);
			}
			else if (prefix.equals("Long"))
			{
				return new Long(value);
			}
			else if (prefix.equals("Boolean"))
			{
				// The Boolean constructor yields true only for "true" in any case; any other text
				// gives false.
				return new Boolean(value);
			}
			else if (prefix.equals("String"))
			{
				return value;
			}
			else if (prefix.equals("Double"))
			{
				return new Double(value);
			}
			else if (prefix.equals("Date"))
			{
				return new Date(new Long(value).longValue());
			}
			else
			{
				throw new SixDegreesException("Unknown data type for converting to object." ,null );
			}
		}
		else
		{
			throw new SixDegreesException("unsupported persistence data format :"+data, null);		
		}
	}
}
