/*
 * Mail folder noun keeping its path and profile ID as "Path" and "ProfileID" entries of the
 * inherited property map.
 */
package com.obnetia.sixdegrees.nouns;

public class MailFolder extends BaseNoun
{
	public MailFolder()
	{
	}

	public String getPath()
	{
		return (String)mProperties.get("Path");
	}

	public String getProfileID()
	{
		return (String)mProperties.get("ProfileID");
	}

	public void setPath(String path)
	{
		mProperties.put("Path", path);
	}

	public void setProfileID(String profileID)
	{
		mProperties.put("ProfileID", profileID);
	}
}
