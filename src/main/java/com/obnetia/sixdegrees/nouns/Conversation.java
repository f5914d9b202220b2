/*
 * Conversation noun whose one field of its own, the last message date, lives in the inherited
 * property map under "lastMessageDate".
 */
package com.obnetia.sixdegrees.nouns;

import java.util.Date;

public class Conversation extends BaseNoun
{
	public Conversation()
	{
	}

	public Date getLastMessageDate()
	{
		return (Date)mProperties.get("lastMessageDate");
	}

	public void setLastMessageDate(Date lastMessageDate)
	{
		mProperties.put("lastMessageDate", lastMessageDate);
	}
}
