package com.obnetia.sixdegrees.nouns;

import java.util.Date;
import java.util.HashMap;

public abstract class BaseNoun
{
	// property map
	protected HashMap mProperties = null;
	
	public BaseNoun()
	{
		// The map is created before Type is stored, so every noun starts with a Type entry.
		mProperties = new HashMap();

		// Uses the runtime class, so a Conversation gets
		// "com.obnetia.sixdegrees.nouns.Conversation;com.obnetia.sixdegrees.nouns.BaseNoun".
		String clsName = BaseNoun.getTypeString(this.getClass());

		mProperties.put("Type", clsName);
	}

	// property getters
    public Date getExpires()
    {
		return (Date)mProperties.get("Expires");
    }
	
    public String getID()
    {
        // The ID lives under the "URL" key, so getID and getURL always return the same value.
        return (String)mProperties.get("URL");
    }

    public String getName()
    {
        return (String)mProperties.get("Name");
    }

    public HashMap getProperties()
    {
        // Returns the live map, so changes made by callers change this noun.
        return mProperties;
    }

    public Object getProperty(String propertyName)
    {
        return mProperties.get(propertyName);
    }

    public String getType()
    {
        return (String)mProperties.get("Type");
    }

    public String getURL()
	{
		return this.getID();
	}

	// property setters
    public void setExpires(Date expires)
    {
		mProperties.put("Expires", expires);
    }

    public void setID(String id)
    {
		mProperties.put("URL", id);
    }

    public void setName(String name)
    {
		mProperties.put("Name", name);
    }

    public void setProperties(HashMap properties)
    {
		// A null map is ignored. Any other map replaces the current one whole, along with whatever
		// Type it holds or lacks.
		if (properties != null)
		{
			mProperties = properties;
		}
    }

    public void setProperty(String propertyName, Object value)
    {
		// Type cannot be changed here, only through setType. A null name throws
		// NullPointerException.
		if (propertyName.equals("Type") == false)
		{
			mProperties.put(propertyName, value);
		}
    }

    void setType(String type)
    {
		mProperties.put("Type", type);
    }

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class baseNounClass;

	// Takes a reference to a class and walks its class hierarchy up to
	// BaseNoun, assembling the class names into a single string.  Each class
	// in the chain is separated by a semi-colon, with the most derived class
	// first (ie Test1;SuperClassNoun;Noun;BaseNoun).  Returns null for classes
	// that are not nouns.
	static public String getTypeString(Class clazz)
	{
		// The BaseNoun class is looked up once and cached. Classes outside the hierarchy give
		// null.
		if ((baseNounClass != null ? baseNounClass : (baseNounClass = loadClass("com.obnetia.sixdegrees.nouns.BaseNoun"))).isAssignableFrom(clazz) == false)
		{
			return null;
		}
		
		StringBuffer nounClass = new StringBuffer();
		
		while (true)
		{
			String baseTypeName = clazz.getName();
			
			nounClass.append(baseTypeName);
			nounClass.append(";");
			
			clazz = clazz.getSuperclass();
			
			// Stops at the first class whose name ends in "BaseNoun".
			if (baseTypeName.endsWith("BaseNoun") == true)
			{
				break;
			}
		}
		
		// Drops the trailing semicolon. The loop always appends at least once.
		nounClass.setLength(nounClass.length() - 1);
		
		return nounClass.toString();
	}
}
