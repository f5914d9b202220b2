/*
 * Mail message noun whose fields are entries in the inherited property map. The subject shares the
 * "Name" key with BaseNoun's getName and setName, and the container ID is kept under
 * "ContainerURL". Dates are copied in and out, sizes are rebuilt as Long from any stored Number,
 * and clearing a size removes its key instead of storing null.
 */
package com.obnetia.sixdegrees.nouns;

import java.util.Date;

public class MailMessage extends Message
{
	public MailMessage()
	{
		// Resolves this class once, caches it in mailMessageClass, and hands its fully qualified
		// name to the Message constructor.
		super((mailMessageClass != null ? mailMessageClass : (mailMessageClass = loadClass("com.obnetia.sixdegrees.nouns.MailMessage"))).getName());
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

	static Class mailMessageClass;

	public Boolean getBeenRead()
	{
		return (Boolean)mProperties.get("BeenRead");
	}

	public String getContainerID()
	{
		return (String)mProperties.get("ContainerURL");
	}

	public Date getDate()
	{
		Date result = (Date)mProperties.get("Date");

		if (result == null)
		{
			return null;
		}

		return new java.util.Date(result.getTime());
	}
	
	public String getDigest()
	{
		return (String)mProperties.get("Digest");
	}
	
	public Long getPhysicalSize()
	{
		Number physicalSize = (Number)mProperties.get("PhysicalSize");
		
		if (physicalSize == null)
		{
			return null;
		}
		
		return new Long(physicalSize.longValue());
	}
	
	public String getProfileID()
	{
		return (String)mProperties.get("ProfileID");
	}

	public String getSender()
	{
		return (String)mProperties.get("Sender");
	}

	public Long getSize()
	{
		Number value = (Number)mProperties.get("Size");

		if (value == null)
		{
			return null;
		}
		
		return new Long(value.longValue());
	}
	
	public String getStatus()
	{
		return (String)mProperties.get("Status");
	}
	
	public String getSubject()
	{
		// Reads the same entry as getName, so setName and setSubject overwrite each other.
		return (String)mProperties.get("Name");
	}

	public String getTopic()
	{
		return (String)mProperties.get("Topic");
	}

	public void setBeenRead(boolean beenRead)
	{
		// Boxes the flag; getBeenRead returns null only while no value is stored.
		mProperties.put("BeenRead", new Boolean(beenRead));
	}

	public void setContainerID(String containerURL)
	{
		mProperties.put("ContainerURL", containerURL);
	}

	public void setDate(Date date)
	{
		if (date == null)
		{
			mProperties.put("Date", null);
		}
		else
		{
			mProperties.put("Date", new java.util.Date(date.getTime()));
		}
	}
	
	public void setDigest(String digest)
	{
		mProperties.put("Digest", digest);
	}

	public void setPhysicalSize(Long physicalSize)
	{
		// Null removes the key, whereas setDate stores an explicit null; either way
		// getPhysicalSize then returns null.
		if (physicalSize == null)
		{
			mProperties.remove("PhysicalSize");
		}
		else
		{
			mProperties.put("PhysicalSize", new Long(physicalSize.longValue()));
		}
	}
	
	public void setProfileID(String profileID)
	{
		mProperties.put("ProfileID", profileID);
	}

	public void setSender(String sender)
	{
		mProperties.put("Sender", sender);
	}

	public void setSize(Long size)
	{
		if (size == null)
		{
			mProperties.remove("Size");
		}
		else
		{
			mProperties.put("Size", new Long(size.longValue()));
		}
	}
	
	public void setStatus(String status)
	{
		mProperties.put("Status", status);
	}
	
	public void setSubject(String subject)
	{
		mProperties.put("Name", subject);
	}

	public void setTopic(String topic)
	{
		mProperties.put("Topic", topic);
	}
}
