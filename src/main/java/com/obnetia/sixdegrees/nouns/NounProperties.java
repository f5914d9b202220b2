package com.obnetia.sixdegrees.nouns;

/**
 * Definition of constants for pre-defined Noun properties.
 */
public interface NounProperties {
    /** Special parameter field used for the "id" hash key. */
    public final static String mIDKey = "URL";

    /** Special parameter field used for the "name" hash key. */
    public final static String mNameKey = "Name";

    /** Special parameter field used for the "type" hash key. */
    public final static String mTypeKey = "Type";

    /** Special parameter field used for the "related to" field. */
    public final static String mRelatedToKey = "RelatedTo.tmp";

    /** Special parameter field used for the "relevance" field. */
    public final static String mRelevanceKey = "Relevance.tmp";

    /** Special parameter field used for the "path" (context) field. */
    public final static String mPathKey = "Path";

    //
    // Person-related parameters.
    //

    /** Unique ID the profile can be accessed at. */
    public final static String mProfileIDKey = "ProfileID";

    /** E-mail address of the person. */
    public final static String mEmailAddressKey = "EmailAddress";

    /** Whether the person is online. */
    public final static String mOnlineKey = "Online";

    //
    // File-related parameters.
    //

    /** The last date the file was modified or updated. */
    public final static String mLastModifiedKey = "LastModified";

    /** The date the file was created. */
    public final static String mCreationDateKey = "CreationDate";

    /** The logical size of the file (in octets). */
    public final static String mSizeKey = "Size";

    /** The physical size of the file on disk (in octets). */
    public final static String mPhysicalSizeKey = "PhysicalSize";

    //
    // Document-related parameters.
    //

    /** The title of the document. */
    public final static String mTitleKey = "Title";

    /** The author of the document. */
    public final static String mAuthorKey = "Author";

    /** The application file creator. */
    public final static String mCreatorKey = "Creator";

    /** The file type of the file. */
    public final static String mFileTypeKey = "FileType";

    /** The checksum of the file. */
    public final static String mChecksumKey = "Checksum";

    //
    // Message-related parameters.
    //

    /** How a noun is related. */
    public final static String mHowRelatedKey = "HowRelated.tmp";

    /** Who sent the Noun. */
    public final static String mSenderKey = "Sender";

    /** The text of the message body (if plain text made available). */
    public final static String mBodyTextKey = "BodyText";

    /** A digest Id for a Digest (may be repeated) */
    public final static String mDigestKey = "Digest";


    //
    // NewsPostingMessage-related parameters
    //

    /** Date the message was sent over the net */
    public final static String mDateKey = "Date";


    //
    // NewsPostingMessage-related parameters
    //

    /** Was the news group article read? */
    public final static String mBeenReadKey = "BeenRead";


    //
    // Memo-related parameters
    //

    /** The status of the memo (open/closed/etc.) */
    public final static String mStatusKey = "Status";


    //
    // NewsPostingTopic-related parameters.
    //

    /** The name of the newsgroup. */
    public final static String mSubjectKey = "Name";

    /** The topic area of the message (i.e. its newsgroup name). */
    public final static String mTopicKey = "Topic";

    //
    // DocumentFolder-related parameters
    //

    /** Document version number. */
    public final static String mVersionKey = "Version";

    //
    // Document-related parameters.
    //

    /** URL of the containing item. */
    public final static String mContainerIdKey = "ContainerURL";


    //
    // Template-related properties
    //
    /** When this item expires. */
    public final static String mExpiresKey = "Expires";
} // <—— End of <code>NounProperties</code> interface. ——>
