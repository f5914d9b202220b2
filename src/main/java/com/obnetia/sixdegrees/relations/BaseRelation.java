package com.obnetia.sixdegrees.relations;

import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.Conversation;
import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.sixdegrees.nouns.MailFolder;
import com.obnetia.sixdegrees.nouns.MailMessage;
import com.obnetia.sixdegrees.nouns.Person;
import com.obnetia.sixdegrees.nouns.SD_Document;

import org.apache.log4j.Category;

/**
 * Base Class for Associations between Nouns in Six Degrees. <br>
 * Needs no cross-Product platform as it is just a pipe between noun objects.
 */
public class BaseRelation
{

	static Category mLog = Category.getInstance("com.obnetia.sixdegrees.relations");

	private String mSourceNounID = null;
	private String mTargetNounID = null;
	private String mSourceNounType = null;
	private String mTargetNounType = null;

	// Cached class objects used for getting the noun type
	static Class conversationClass;
	static Class mailFolderClass;
	static Class personClass;
	static Class fileInstanceClass;
	static Class mailMessageClass;
	static Class sdDocumentClass;
	
	/**
	 * Returns a class object for the class name specified
	 *
	 * @param	name - String containing the name of the class
	 * @return	Class - Class object of the specified class.
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
  	 * Defines the relation between a source noun and a target noun.
  	 * 
	 * @param	sourceNoun  the source noun of the relation
	 * @param	targetNoun  the target noun of the relation
  	 * 
  	 */
	public final void define(BaseNoun sourceNoun, BaseNoun targetNoun)
	{
		mSourceNounID = sourceNoun.getID();
		mTargetNounID = targetNoun.getID();

		mSourceNounType = getNounType( sourceNoun );
		mTargetNounType = getNounType( targetNoun );


		if(mSourceNounID == null)
			mLog.error("Source Noun ID is null");

		if(mTargetNounID == null)
			mLog.error("Target Noun ID is null");
		}


	/**
	 * Stores the values as given, with no null checks. The types are not checked against any noun
	 * class.
	 */
	public final void define(String sourceNounID, String sourceNounType, String targetNounID, String targetNounType )
	{
		mSourceNounID = sourceNounID;
		mSourceNounType = sourceNounType;
		mTargetNounID = targetNounID;
		mTargetNounType = targetNounType;

		}


	/**
	 * Returns the name of the first matching noun type, not the runtime class. A subclass of
	 * Person reports the Person name. If noun types inherit from each other, the order of these
	 * checks decides the result.
	 */
	private String getNounType( BaseNoun noun )
	{
		if( noun instanceof Conversation )
		{
			// The Class objects are looked up once and cached without locking. A race only repeats
			// the lookup of the same class.
			return( ( conversationClass == null ) ?
				( conversationClass = classForName( "com.obnetia.sixdegrees.nouns.Conversation" ) ) : conversationClass )
				.getName();
		}

		else if( noun instanceof MailFolder )
		{
			return( ( mailFolderClass == null ) ?
				( mailFolderClass = classForName( "com.obnetia.sixdegrees.nouns.MailFolder" ) ) : mailFolderClass )
				.getName();
		}

		else if( noun instanceof Person )
		{
			return( ( personClass == null ) ?
				( personClass = classForName( "com.obnetia.sixdegrees.nouns.Person" ) ) : personClass )
				.getName();
		}

		else if( noun instanceof FileInstance )
		{
			return( ( fileInstanceClass == null ) ?
				( fileInstanceClass = classForName( "com.obnetia.sixdegrees.nouns.FileInstance" ) ) : fileInstanceClass )
				.getName();
		}

		else if( noun instanceof MailMessage )
		{
			return( ( mailMessageClass == null ) ?
				( mailMessageClass = classForName( "com.obnetia.sixdegrees.nouns.MailMessage" ) ) : mailMessageClass )
				.getName();
		}

		else if( noun instanceof SD_Document )
		{
			return( ( sdDocumentClass == null ) ?
				( sdDocumentClass = classForName( "com.obnetia.sixdegrees.nouns.SD_Document" ) ) : sdDocumentClass )
				.getName();
		}
		else
		{
			// In case a new Noun gets added, but is forgotten here, avoids NullPointerException,
			// but possibly wrong getName()
			mLog.warn(noun.getClass().getName() + " is unknown. Fix BaseRelation?");
			// An unlisted noun type falls back to its runtime class name.
			return noun.getClass().getName();
		}
	}

	/**
  	 * Returns the source BaseNoun object's ID in the Knowledge Base
	 * @return	the noun ID of the source BaseNoun object
  	 */
	public final String getSourceNounID()
	{
		// Null until define has been called.
		return mSourceNounID;
	}

	public final String getSourceNounType()
	{
		return mSourceNounType;
	}

	/**
  	 * Returns the target BaseNoun object's ID in the Knowledge Base
	 * @return	the noun ID of the target BaseNoun object
  	 */
	public final String getTargetNounID()
	{
		return( mTargetNounID );
	}

	public final String getTargetNounType()
	{
		return( mTargetNounType );
	}

}
