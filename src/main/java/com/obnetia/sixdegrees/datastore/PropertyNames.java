/*
 * Shared string constants: full noun and relation class names, bean property names, and labels
 * that are not bean properties. As public static final String fields of an interface, they can be
 * reached through the interface name or inherited by implementing classes, and the compiler copies
 * each value into the code that uses it, so changing one needs those users recompiled.
 */
package com.obnetia.sixdegrees.datastore;

/**
 * contains constants that tose tables refer to
 * as data. Used when attempting to bridge the gap
 * between tables and JavaBean introspection.
 **/
public interface PropertyNames
{
	/**
	 * Each type value is a full class name under the nouns package, so it has to change along with
	 * any rename or move of that class.
	 */
	public static final String mProfileType     = "com.obnetia.sixdegrees.nouns.Profile";
	public static final String mMailFolderType = "com.obnetia.sixdegrees.nouns.MailFolder";
	public static final String mFileInstanceType = "com.obnetia.sixdegrees.nouns.FileInstance";
	public static final String mMailMessageType = "com.obnetia.sixdegrees.nouns.MailMessage";
	public static final String mPersonType = "com.obnetia.sixdegrees.nouns.Person";

	public static final String mSenderRelation           = "com.obnetia.sixdegrees.relations.HasSender";
	public static final String mRecipientRelation        = "com.obnetia.sixdegrees.relations.HasRecipient";
	public static final String mEnclosureRelation        = "com.obnetia.sixdegrees.relations.HasLinkedInclusion";
	public static final String mEmbedmentRelation        = "com.obnetia.sixdegrees.relations.HasEmbeddedInclusion";

	/**
	 * Under JavaBean naming rules a property named Parent comes from accessors such as getParent
	 * and setParent, so these values must match accessor names.
	 */
	public static final String mParentProperty = "Parent";
	public static final String mPathProperty = "Path";
	public static final String mProfileProperty = "Profile";
	public static final String mCreationDateProperty = "CreationDate";
	public static final String mLastModifiedProperty = "LastModified";
	public static final String mEmailAddressProperty = "EmailAddress";
	public static final String mSubjectProperty = "Subject";
	public static final String mTopicProperty = "Topic";
	public static final String mDateProperty = "Date";
	public static final String mSizeProperty = "Size";
	// Non bean properties
	public static final String mActiveDocument = "Active File";
	public static final String mInFolder = "In Folder: ";
	
	public static final String mFileRevisionName = "Revision";
	public static final String mFileRenditionName = "Rendition";
	public static final String mFileConversationName = "Attachment";
	public static final String mFileSimilarName = "Similar Name";
}
