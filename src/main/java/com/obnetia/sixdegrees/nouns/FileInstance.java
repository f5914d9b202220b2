/*
 * Describes a file as a noun, with every attribute kept as a keyed entry in the inherited property
 * map, so the getters cast or convert whatever is stored there. Creation and modification dates
 * are copied on the way in and on the way out. The size, creator and file type getters accept any
 * Number and rebuild an Integer or a Long from it. addRelation builds a comma-separated list of
 * relation labels under "HowRelated.tmp", which getRelation reads and setRelation replaces whole.
 */
package com.obnetia.sixdegrees.nouns;

import java.util.Date;

import org.apache.log4j.Category;

public class FileInstance extends BaseNoun
{
	static Category mLog = Category.getInstance((FileInstance.fileInstanceClass != null ? FileInstance.fileInstanceClass : (FileInstance.fileInstanceClass = loadClass("com.obnetia.sixdegrees.nouns.FileInstance"))));

	public FileInstance()
	{
	}

	/**
	 * Appends relationType unless it already occurs anywhere in the stored text. For example, with
	 * "copy" stored, adding "move" gives "copy, move", and adding "copy" again changes nothing; a
	 * label that is contained in another label also counts as present.
	 */
	public void addRelation(String relationType)
	{
		if (!mProperties.containsKey("HowRelated.tmp"))
		{
			mProperties.put("HowRelated.tmp", relationType);
		}
		else if (((String)mProperties.get("HowRelated.tmp")).indexOf(relationType) == -1)
		{
			StringBuffer relation = new StringBuffer((String)mProperties.get("HowRelated.tmp")); 
			
			relation.append(", ").append(relationType);
			mProperties.put("HowRelated.tmp", relation.toString());
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked error so that it can be called
	 * from the static mLog initializer.
	 */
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

	static Class fileInstanceClass;

	public String getAuthor()
	{
		return (String)mProperties.get("Author");
	}

	/**
	 * Casts straight to Long, so the entry must have been stored as a Long, as setChecksum does.
	 */
	public Long getChecksum()
	{
		return (Long)mProperties.get("Checksum");
	}
	public Date getCreationDate()
	{
		Date d = (Date)mProperties.get("CreationDate");

		if (d == null)
		{
			return null;
		}

		// Returns a copy, so a caller that changes the Date cannot alter the stored value.
		return new java.util.Date(d.getTime());
	}
	public Integer getCreator()
	{
		// Any Number stored under "Creator" is narrowed with intValue: a Long 7 yields Integer 7,
		// and values outside the int range wrap.
		Number creator = (Number)mProperties.get("Creator");

		if (creator != null)
		{
			return new Integer(creator.intValue());
		}

		return null;
	}
	public Integer getFileType()
	{
		Number fileType = (Number)mProperties.get("FileType");

		if (fileType != null)
		{
			return new Integer(fileType.intValue());
		}

		return null;
	}
	public Date getLastModified()
	{
		Date lastModified = (Date)mProperties.get("LastModified");

		if (lastModified == null)
		{
			return null;
		}

		return new java.util.Date(lastModified.getTime());
	}
	public String getPath()
	{
		return (String)mProperties.get("Path");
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
	public String getRelation()
	{
		return (String)mProperties.get("HowRelated.tmp");
	}
	public Long getSize()
	{
		Number size = (Number)mProperties.get("Size");

		if (size == null)
		{
			return null;
		}

		return new Long(size.longValue());
	}
	public String getTitle()
	{
		return (String)mProperties.get("Title");
	}
	public void setAuthor(String author)
	{
		mProperties.put("Author", author);
	}
	/**
	 * A null argument stores an explicit null entry, so the key stays present while getChecksum
	 * returns null.
	 */
	public void setChecksum(Long checksum)
	{
		if (checksum == null)
		{
			mProperties.put("Checksum", null);
		}
		else
		{
			mProperties.put("Checksum", new Long(checksum.longValue()));
		}
	}
	public void setCreationDate(Date date)
	{
		if (date == null)
		{
			mProperties.put("CreationDate", null);
		}
		else
		{
			mProperties.put("CreationDate", new java.util.Date(date.getTime()));
		}
	}
	public void setCreator(Integer creator)
	{
		mProperties.put("Creator", creator);
	}
	public void setFileType(Integer fileType)
	{
		mProperties.put("FileType", fileType);
	}
	public void setLastModified(Date lastModified)
	{
		if (lastModified == null)
		{
			mProperties.put("LastModified", null);
		}
		else
		{
			mProperties.put("LastModified", new java.util.Date(lastModified.getTime()));
		}
	}
	public void setPath(String path)
	{
		mProperties.put("Path", path);
	}
	public void setPhysicalSize(Long physicalSize)
	{
		mProperties.put("PhysicalSize", new Long(physicalSize.longValue()));
	}
	public void setRelation(String relation)
	{
		// Replaces the whole list that addRelation builds; later addRelation calls append to this
		// value.
		mProperties.put("HowRelated.tmp", relation);
	}
	public void setSize(Long size)
	{
		mProperties.put("Size", new Long(size.longValue()));
	}
	public void setTitle(String title)
	{
		mProperties.put("Title", title);
	}
}
