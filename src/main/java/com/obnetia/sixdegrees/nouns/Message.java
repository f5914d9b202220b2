/*
 * Abstract base for message nouns, adding a body text field stored under "BodyText" in the
 * property map.
 */
package com.obnetia.sixdegrees.nouns;

public abstract class Message extends BaseNoun
{
	public Message(String messageNounName)
	{
	}

	public String getBodyText()
	{
		return (String)mProperties.get("BodyText");
	}

	public void setBodyText(String bodyText)
	{
		mProperties.put("BodyText", bodyText);
	}
}
