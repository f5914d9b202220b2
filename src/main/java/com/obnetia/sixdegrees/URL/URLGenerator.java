package com.obnetia.sixdegrees.URL;

import com.obnetia.sixdegrees.log.LogConfiguration;

import org.apache.log4j.Category;

/**
 * A simple URLGenerateor which allows for files, emails and agent structures
 * to be generated.  This class utlizes file URI's, personURL's and Msg structures
 * to serialize files on disk or within notes into a location specific string 
 * format.
 *
 * Some URI's will be generic while others will be specific to mail
 * clients, such as Outlook: and Entourage:.  The URIs can be generated
 * and decomposed for generic and specific resources.
 */
public class URLGenerator {


    /**
     * Prefix used to identify files in URI 
     */
    public static final String kFilePrefix = "file://";

    /**
     * Prefix used to identify people in URI 
     */
    public static final String kPersonPrefix = "mailto:";

    /**
     * Prefix used to identify outlook msgs in URI 
     */
    public static final String kOutlookMsgPrefix = "outlook:/";


    /**
     * Prefix used to identify outlook people within an smtp-msg in URI 
     */
    public static final String kOutlookPersonPrefix = "smtp:";

    /**
     * Prefix used to identify outlook file in URI 
     */
    public static final String kOutlookFilePrefix = "outlook_file:/";

    /**
     * Prefix used to identify outlook express msgs in URI 
     */
    public static final String kOutlookExpressMsgPrefix = "OUTLOOKEXPRESS:/";

    /**
     * Prefix used to identify entourage msgs in URI 
     */
    public static final String kEntourageMsgPrefix = "entourage:/";

    /**
     * Prefix used to identify entourage files in URI 
     */
    public static final String kEntourageFilePrefix = "entourage_file:/";

    /**
     * Prefix used to identify entourage users in URI 
     */
    public static final String kEntouragePersonPrefix = "entourage_contact:/";

    /**
     * Prefix used to identify agent structures
     */
    public static final String kAgentPrefix = "agent:";

    /**
     * Prefix used to identify document structures
     */
    public static final String kDocumentPrefix = "Document_";

    /**
     * Type returned for an unrecognized URL
     */
    public static final String kUnknownURL = "unknown_url";

    static Category mLog =
            Category.getInstance("com.obnetia.sixdegrees.URL");



    /** 
     * Return the string which represents the specific URL prefix
     * @return String which represents the URL prefix type
     * @param url is a string URL which needs to be decomposed
     */
    public static String determineURLType(String url)
    {
        // A null URL gives the literal "NULL", not kUnknownURL. The agent and document prefixes
        // are not recognised here and come back as kUnknownURL.
        if(url == null)
            return "NULL";

        // We need to figure out what kind of URL this is, in order to
        // process it
        if (url.startsWith(kFilePrefix)) {
            // Matching is case-sensitive and the first match wins. No prefix here begins with
            // another, so the order is free for now. A new prefix that extends an existing one
            // must be tested before it.
            return kFilePrefix;
        }
        else if (url.startsWith(kPersonPrefix)) {
            return kPersonPrefix;
        }
        else if (url.startsWith(kOutlookMsgPrefix)) {
            return kOutlookMsgPrefix;
        }
        else if (url.startsWith(kOutlookPersonPrefix)) {
            return kOutlookPersonPrefix;
        }
        else if (url.startsWith(kOutlookFilePrefix)) {
            return kOutlookFilePrefix;
        }
        else if (url.startsWith(kOutlookExpressMsgPrefix)) {
            return kOutlookExpressMsgPrefix;
        }
        else if (url.startsWith(kEntourageMsgPrefix)) {
            return kEntourageMsgPrefix;
        }
        else if (url.startsWith(kEntourageFilePrefix)) {
            return kEntourageFilePrefix;
        }
        else if (url.startsWith(kEntouragePersonPrefix)) {
            return kEntouragePersonPrefix;
        }
        else {
            // No known prefix matched
            return kUnknownURL;
        }
    }

    /** 
     * Decompose a URL for an agent structures and return
     * the agent name.
     * @param url is a string URL which needs to be decomposed
     * @param agentIdentifier to return the agent identifier
     * @return boolean which reveals if decompose is successfull
     */
    public static boolean decomposeAgentURL(String url, StringBuffer agentIdentifier)
    {
        if (url == null) return false;

        if(url.startsWith(kAgentPrefix)){
            // The buffer is cleared only on the success path. Every false return leaves it as
            // given.
            if(agentIdentifier != null){
                // delete the old data first
                agentIdentifier.delete(0, agentIdentifier.length());
                // extract the agent identifier
                agentIdentifier.append(
                        decodeUrlPart(url.substring(kAgentPrefix.length()))
                        );
                // If decoding fails, decodeUrlPart returns null and StringBuffer.append writes the
                // text "null". True is still returned, and the same holds for every decompose
                // method here.
                return true;
            } else {
                mLog.error("decomposeAgentURL requires the output parameter "+
                           "\"agentIdentifier\" being non_null.");
                return false;
            }
        }
        return false;
    }

    /** 
     * Decompose a URL for a entourageFile structures and extract the path
     * as well as the user.
     * @param fullUrl is a string URL which needs to be decomposed
     * @param entourageUser reference for the return user string
     * @param entouragePath reference for the return entourage Path string
     * @see com.obnetia.sixdegrees.URL.generateEntourageFileUrl
     */
    public static boolean decomposeEntourageFileURL(
                                String fullUrl, 
                                StringBuffer entourageUser, 
                                StringBuffer entouragePath) 
    {
        if (fullUrl == null) return false;

        // Both buffers are checked before the URL format, so a null buffer logs an error whatever
        // the URL is.
        if (entourageUser == null | entouragePath == null) {
            mLog.error("decomposeEntourageFileUrl requires two output "+
                       "parameter not null.");
            return false;
        }

        // url should be in the form of "entourage_file:/"userName"?"path""
        if (!fullUrl.startsWith(kEntourageFilePrefix) || fullUrl.indexOf('?') < 0) return false;

        // delete previous data
        entourageUser.delete(0, entourageUser.length());
        // The buffers are cleared only after all format checks pass. The split is at the last '?'.
        // generateEntourageFileUrl(42, "a b") yields the prefix plus "42?a%20b", giving user "42"
        // and path "a b". An encoded path can hold '?' only as %3f.
        entouragePath.delete(0, entouragePath.length());

        // The url should be in the kind of
        // entourage_file:/"userName"?"path"
        String temp = fullUrl.substring(kEntourageFilePrefix.length());

        // Get the User Name.
        entourageUser.append(
            decodeUrlPart(temp.substring(0, temp.lastIndexOf('?')))
            );
        // Get the entourage Path
        entouragePath.append(
            decodeUrlPart(temp.substring(temp.lastIndexOf('?')+1))
            );

        return true;
    }

    /** 
     * Check whether a URL is an entouragePerson structure and parse
     * its userId
     * @param url is a string URL which needs to be decomposed
     * @param userId unused; the parsed id is not returned to the caller
     * @see com.obnetia.sixdegrees.URL.generateEntouragePersonURL
     */
    public static boolean decomposeEntouragePersonURL(String url, long userId) 
    {
        if (url == null) return false;

        // url should be in the form of "entourage_contact:/"userId""
        else if(url.startsWith(kEntouragePersonPrefix)){
            // The long parameter is passed by value, so this assignment does not reach the caller.
            // The visible effect is that a non-numeric or empty id throws NumberFormatException.
            userId = new Long(url.substring(kEntouragePersonPrefix.length())).longValue();
            return true;
        }
        return false;
    }

    /** 
     * Decompose a URL for general file URI and return
     * a file which can be used to intialize an instance
     * of java.io.File.
     * @param url is a string URL which needs to be decomposed
     * @param filePath to which the file path is appended
     * @return boolean which reveals if decompose is successfull
     */
    public static boolean decomposeFileURL(String url, StringBuffer filePath)
    {
        if ( url == null ) {
            return false;
        }

        // Unlike the three-argument form, filePath is not cleared: the decoded path is appended to
        // whatever it already holds.
        if (filePath == null ){
            return false;
        }

        if (url.startsWith(kFilePrefix))
        {

            // The whole URL is rotated back before decoding. This order is required because
            // encodeUrlPart's lowercase hex digits are rotated too, so %3f is stored as %3s. The
            // prefix letters also rotate, but rotation keeps the length, so the
            // kFilePrefix.length() offset still works.
            String temp = unscrambleFileURL(url);
            // Rotation leaves '?' unchanged, and an encoded path holds '?' only as %3f. A literal
            // '?' therefore marks the start of the properties.
            int index = temp.lastIndexOf('?');
            // The file URL can be either pure Path or binding with a possible
            // execution Property e.g.
            // 1. file://"The file path" or
            // 2. file://"The file path"?"The exe property"
            if ( index != -1 ) {
                // if it contains the execution property
                filePath.append(
                    decodeUrlPart(
                        temp.substring (
                            kFilePrefix.length(),
                            temp.lastIndexOf('?')
                        )
                    )
                );

            }
            else {
                // if it is the pure file path.
                filePath.append( 
                    decodeUrlPart(temp.substring(kFilePrefix.length()))
                    );
            }
            return true;
        }
        return false;
    }

    /** 
     * Decompose a URL for general file URI and return
     * a file which can be used to intialize an instance
     * of java.io.File.
     * @param url is a string URL which needs to be decomposed
     * @param filePath to return the file path
     * @param properties holds the arguments passed with a file. Empty if no properties found
     * @return boolean which reveals if decompose is successfull
     */
    public static boolean decomposeFileURL(
        String url,
        StringBuffer filePath,
        StringBuffer properties
    )
    {
        if ( url == null ) {
            return false;
        }

        // At least one buffer is required. Either one may be null, and only the non-null ones are
        // filled.
        if (( filePath == null ) && ( properties == null )){
            return false;
        }

        // Both buffers are cleared before the prefix check. So, unlike the other decompose
        // methods, a non-file URL still empties them while returning false.
        if ( filePath != null ) {
            // delete previous data
            filePath.delete(0, filePath.length());
        }
        if ( properties != null ) {
            // delete previous data
            properties.delete(0, properties.length());
        }

        if (url.startsWith(kFilePrefix))
        {
            int index;

            String temp = unscrambleFileURL(url);
            index = temp.lastIndexOf('?');
            // The file URL can be either pure Path or binding with a possible
            // execution Property e.g.
            // 1. file://"The file path" or
            // 2. file://"The file path"?"The exe property"
            if ( index != -1 ) {
                // if it contains the execution property
                if ( filePath != null ) {
                    filePath.append(
                        decodeUrlPart(
                            temp.substring (
                                kFilePrefix.length(),
                                temp.lastIndexOf('?')
                            )
                        )
                    );
                }
                // The properties are everything after the last '?', rotated back and decoded. They
                // stay empty when there is no '?'.
                if ( properties != null ) {
                    properties.append(
                        decodeUrlPart(
                            temp.substring (
                                index + 1
                            )
                        )
                    );
                }
            }
            else {
                // if it is the pure file path.
                if ( filePath != null ) {
                    filePath.append(decodeUrlPart(temp.substring(kFilePrefix.length())));
                }
            }
            // This returns true whenever the prefix matches, even if nothing was appended.
            return true;
        }
        return false;
    }

    /** 
     * Decompose a URL for a Msg Entourage structure and extract the 
     * corresponding message object identifier.
     * @param url is a string URL which needs to be decomposed
     * @param entourageMsgId holds the url of entourage mail
     */
    public static boolean decomposeMsgEntourageURL(String url, StringBuffer entourageMsgId) 
    {
        if (url == null) return false;

        if(url.startsWith(kEntourageMsgPrefix)){

            if(entourageMsgId != null){
                
                // delete previous data
                entourageMsgId.delete(0, entourageMsgId.length());

                entourageMsgId.append(
                    decodeUrlPart(
                        url.substring(kEntourageMsgPrefix.length())
                        )
                    );
                return true;
            } else {
                mLog.error("decomposeMsgEntourageURL requires the output parameter "+
                           "Mail being non_null.");
                return false;
            }
        }

        return false;
    }

    /** 
     * Decompose a URL for a Msg Outlook Express structure and extract the 
     * corresponding message object identifier.
     * @param url is a string URL which needs to be decomposed
     * @param outlookExpressMsgId holds the url of outlook mail
     */
    public static boolean decomposeMsgOutlookExpressURL(String url, StringBuffer outlookExpressMsgId) 
    {
        if (url == null) return false;

        // The prefix is upper case and startsWith is case-sensitive, so a lower-case form is not
        // accepted.
        if (url.startsWith(kOutlookExpressMsgPrefix)){

            if(outlookExpressMsgId != null){
                
                // delete previous data
                outlookExpressMsgId.delete(0, outlookExpressMsgId.length());

                // The url should be in the kind of like ""Outlook_URL"
                // decode before process.
                outlookExpressMsgId.append(
                    decodeUrlPart(
                        url.substring(kOutlookExpressMsgPrefix.length())
                        )
                    );
                return true;
            } else {
                mLog.error("decomposeMsgOutlookExpressURL requires the output parameter "+
                           "Mail being not null.");
                return false;
            }
        }
        return false;
    }

    /** 
     * Decompose a URL for a Msg Outlook structure and extract the 
     * corresponding message object identifier.
     * @param url is a string URL which needs to be decomposed
     * @param outlookMsgId holds the url of outlook mail
     */
    public static boolean decomposeMsgOutlookURL(String url, StringBuffer outlookMsgId) 
    {
        if (url == null) return false;

        // url should be in the form of "outlook:/" "OutlookMsgId"
        if(url.startsWith(kOutlookMsgPrefix)){

            if( outlookMsgId != null){

                // delete previous data
                outlookMsgId.delete(0, outlookMsgId.length());

                // The url should be in the kind of like ""Outlook_URL"
                outlookMsgId.append(
                    decodeUrlPart(
                        url.substring(kOutlookMsgPrefix.length())
                        )
                    );
                return true;
            } else {
                mLog.error("decomposeMsgOutlookURL requires the output parameter "+
                           "Mail being non_null.");
                return false;
            }

        }

        return false;
    }

    /** 
     * Decompose a URL for a Msg Outlook File structure and extract the 
     * corresponding path as well as the OutlookMsgId.
     * @param fullUrl is a string URL which needs to be decomposed
     * @param outlookMsgId reference for the return Outlook Message Id string
     * @param outlookFilePath reference for the return outlook Path string
     * @see com.obnetia.sixdegrees.URL.generateOutlookFileUrl
     */
    public static boolean decomposeOutlookFileUrl(
        String fullUrl, 
        StringBuffer outlookMsgId, 
        StringBuffer outlookFilePath) 
    {
        // Null and empty input are rejected before the buffers are checked, so they log nothing.
        if (( fullUrl == null ) || ( fullUrl.length() == 0 )){
            return false;
        }

        if (outlookMsgId == null | outlookFilePath == null) {
            mLog.error("decomposeOutlookFileUrl requires two output "+
                       "parameter not null.");
            return false;
        }

        // url should be in the form of "outlook_file:/"outlookMsgId"?"outlookFilePath""
        if (!fullUrl.startsWith(kOutlookFilePrefix) || fullUrl.indexOf('?') < 0) return false;

        // delete previous data
        outlookMsgId.delete(0, outlookMsgId.length());
        // Both parts are encoded on generation, so a '?' inside either becomes %3f.
        // generateOutlookFileUrl("m?1", "a b") ends in "m%3f1?a%20b", which splits back into "m?1"
        // and "a b".
        outlookFilePath.delete(0, outlookFilePath.length());

        // The url should be in the kind of
        // outlook_file:/"outlookMsgId"?"outlookFilePath"
        String temp = fullUrl.substring(kOutlookFilePrefix.length());

        // Get the Outlook Message Id.
        outlookMsgId.append(
            decodeUrlPart(temp.substring(0, temp.lastIndexOf('?')))
            );
        // Get the outlook file path.
        outlookFilePath.append(
            decodeUrlPart(temp.substring(temp.lastIndexOf('?')+1))
            );

        return true;
    }

    /** 
     * Decompose a URL for a Outlook Person structure and extract the 
     * corresponding e-mail address.
     * @param url is a string URL which needs to be decomposed
     * @param emailAddress holds the decomposed e-mail string
     */
    public static boolean decomposeOutlookPersonUrl(String url, StringBuffer emailAddress) 
    {
        if (url == null) return false;

        // url should be in the form of "smtp:" "emailAddress"
        if(url.startsWith(kOutlookPersonPrefix)){

            // An address comes back lower case only if it was built by generateOutlookPersonUrl;
            // no case change happens here.
            if(emailAddress != null){

                // delete previous data
                emailAddress.delete(0, emailAddress.length());

                emailAddress.append(
                    decodeUrlPart(url.substring(kOutlookPersonPrefix.length()))
                    );
                return true;
            } else {
                mLog.error("decomposeOutlookPersonURL requires the output parameter "+
                           "EmailAddress being non_null.");
                return false;
            }
        }
        return false;
    }

    /** 
     * Decompose a URL for a person structure and extract the 
     * corresponding e-mail address.
     * @param url is a string URL which needs to be decomposed
     * @param emailAddress holds the decomposed e-mail string
     */
    public static boolean decomposePersonURL(String url, StringBuffer emailAddress)
    {
        if (url == null) return false;

        // url should be in the form of "mailto:" "emailAddress"
        if(url.startsWith(kPersonPrefix)){

            // An address comes back lower case only if it was built by generatePersonURL; no case
            // change happens here.
            if(emailAddress != null){

                // delete previous data
                emailAddress.delete(0, emailAddress.length());

                emailAddress.append(
                    decodeUrlPart(
                        url.substring(kPersonPrefix.length())
                        )
                    );
                return true;
            } else {
                mLog.error("decomposePersonURL requires the output parameter "+
                           "EmailAddress being non_null.");
                return false;
            }
        }
        return false;
    }

    /** 
     * Generate an agent URL
     * @return String which represents the URL
     * @param agentIdentifier is the agent identifier appended to the agent prefix
     */
    public static String generateAgentURL(String agentIdentifier)
    {
        // The identifier is not encoded, and a null identifier gives "agent:null" through string
        // concatenation.
        return (kAgentPrefix + agentIdentifier);
    }

    /** 
     * This function returns the Document_url which is the string of Doc_url
     * appends on the original file url.
     * @return processed Doc_URL
     */
    public static String generateDocURLFromFileURL(String fileUrl)
    {
        // The file URL is not encoded again, and null gives "Document_null".
        return kDocumentPrefix + fileUrl;
    }

    /** 
     * generate the entourage File URL like "entourage_file:/"userName"?"path""
     * @return String that contains the entourage File URL with entourage user and
     *         entourage path
     * @param entourageUser specifies the entourage user
     * @param entouragePath is the path for the entourage
     * @see com.obnetia.sixdegrees.URL.decomposeEntourageFileURL
     */
    public static String generateEntourageFileUrl(
        long entourageUser, 
        String entouragePath) 
    {
        // The user id is a long, so only the path needs encoding. Its digits cannot contain the
        // '?' separator.
        return
            kEntourageFilePrefix + entourageUser + "?" + encodeUrlPart(entouragePath);
    }

    /** 
     * generate the entourage People URL like "entourage_contact:/"userId""
     * @return String that contains the entourage People URL 
     * @param userId specifies the entourage contact id
     */
    public static String generateEntouragePersonURL(long userId)
    {
        // A long renders as digits with an optional leading '-', which decomposeEntouragePersonURL
        // parses back.
        return kEntouragePersonPrefix + userId;
    }

    /** 
     * file URI Factory.  Generate a file URI which can be used to identify 
     * media on disk.
     * @return String which represents the file URI, or null for an empty path
     * @param filePath is the path which needs to be formated in a standard uri
     */
    public static String generateFileURL( String filePath )
    {
        // Null or empty input gives null. decomposeFileURL then returns false for that null.
        if (( filePath == null ) || ( filePath.length() == 0 )) {
            return null;
        }
        else {
            return 
                kFilePrefix 
                    + scrambleFileURL(encodeUrlPart(filePath));
        }
    }

    /** 
     * generate the entourage msg URL like "entourage:/"EntourageMsgId""
     * @return String that represents the entourage Msg Id URL 
     * @param entourageMsgId specifies the entourage Msg Id
     */
    public static String generateMsgEntourageURL(String entourageMsgId)
    {
        // encodeUrlPart(null) returns null, so a null id gives the prefix followed by "null". The
        // same applies to the express form below.
        return kEntourageMsgPrefix + encodeUrlPart(entourageMsgId);
    }

    /** 
     * generate the outlook express msg URL like "OUTLOOKEXPRESS:/"outlookMsgId""
     * @return String that represents the outlook express Msg Id URL 
     * @param outlookExpressMsgId specifies the outlook express Msg Id
     */
    public static String generateMsgOutlookExpressURL(String outlookExpressMsgId)
    {
        return kOutlookExpressMsgPrefix + encodeUrlPart(outlookExpressMsgId);
    }

    /** 
     * Generate the outlook URL like "outlook:/"outlookMsgId"" 
     * @return String that represents the outlook Msg Id URL
     * @param outlookMsgId specifies the Outlook Message Id
     */
    public static String generateMsgOutlookURL(String outlookMsgId)
    {
        // Null or empty input gives null here, unlike the other message forms.
        if(( outlookMsgId == null ) || ( outlookMsgId.length() == 0 )){
            return null;
        }
        else {
            return kOutlookMsgPrefix + encodeUrlPart(outlookMsgId);
        }
    }

    /** 
     * generate the outlook File URL like "outlook_file:/"outlookMsgId"?"path""
     * @return String that represents the outlook File URL 
     * @param outlookMsgId specifies the outlook Message Id
     * @param outlookPath is the path for the outlook file
     * @see com.obnetia.sixdegrees.URL.decomposeOutlookFileUrl
     */
    public static String generateOutlookFileUrl(String outlookMsgId, String outlookPath) 
    {
        // Both parts are encoded, so '?' can appear only as the separator. A null part becomes
        // "null".
        return
         kOutlookFilePrefix + encodeUrlPart(outlookMsgId) + "?" + encodeUrlPart(outlookPath);
    }

    /** 
     * generate the outlook Person URL like "smtp:"emailAddress""
     * @return String that represents the outlook Person URL 
     * @param emailAddress specifies the outlook person email address
     */
    public static String generateOutlookPersonUrl(String emailAddress)
    {
        if(emailAddress == null){
            // Only null is rejected; an empty address yields the bare prefix.
            return null;
        }
        else {
            // lower the address case before any other processing
            emailAddress = emailAddress.toLowerCase();

            // Lower-casing uses the JVM default locale and happens before encoding, so escapes are
            // never lower-cased twice.
            return kOutlookPersonPrefix + encodeUrlPart(emailAddress);
        }
    }

    /** 
     * generate the Person URL like "mailto:"emailAddress""
     * @return String that represents the Person URL 
     * @param emailAddress specifies the person email address
     */
    public static String generatePersonURL(String emailAddress)
    {
        // Unlike generateOutlookPersonUrl, an empty address also yields null.
        if((emailAddress == null )||(emailAddress.length() == 0 )){
            return null;
        }
        else {
            // lower the address case before any other processing
            emailAddress = emailAddress.toLowerCase();

            return kPersonPrefix + encodeUrlPart(emailAddress);
        }
    }

    /**
     * This demo logs each generate/decompose round trip at debug level only.
     */
    public static void main( String[] Args) {

        LogConfiguration.configure();
        // Generate File method.
        StringBuffer filePath = new StringBuffer();
        String fileURL = null;
        fileURL = URLGenerator.generateFileURL(new String("c:\\workspace\\readme.txt"));
        mLog.debug( fileURL );
        boolean result = URLGenerator.decomposeFileURL(fileURL ,filePath);
        if(result){
            mLog.debug( filePath.toString() );
        }

        // The buffer starts with "file" to show that the two-argument decomposeFileURL appends:
        // the logged value is "file" followed by the path.
        filePath = new StringBuffer ("file");
        result = URLGenerator.decomposeFileURL(fileURL ,filePath);
        if(result){
            mLog.debug( filePath.toString() );
        }

        // Entourage Message URL methods.
        fileURL =
            URLGenerator.generateMsgEntourageURL(new String("c:\\mailbox\\inbox\\message1.txt"));
        mLog.debug( fileURL );

        StringBuffer entourageMsgId = new StringBuffer();

        result = URLGenerator.decomposeMsgEntourageURL(fileURL ,entourageMsgId);
        if(result){
            mLog.debug( entourageMsgId.toString() );
        }

        // Entourage File URL methods.
        fileURL =
            URLGenerator.generateEntourageFileUrl(
                102120101,
                new String("c:\\EntourageFile\\readme.entourage")
                );

        mLog.debug( fileURL );

        StringBuffer userID = new StringBuffer();
        StringBuffer filename = new StringBuffer();

        result = URLGenerator.decomposeEntourageFileURL(fileURL ,userID, filename);
        if(result){
            mLog.debug( userID.toString() );
            mLog.debug( filename.toString() );
        }

        // We can also use the person factory as well as decomposition
        fileURL = URLGenerator.generatePersonURL(new String("JSample@corp.example"));
        mLog.debug( fileURL );

        StringBuffer personURL = new StringBuffer();

        result = URLGenerator.decomposePersonURL(fileURL ,personURL);
        if(result){
            mLog.debug( personURL.toString() );
        }

        // Entourage Contact URL methods.
        long entourageUser = 123456;
        fileURL = URLGenerator.generateEntouragePersonURL(entourageUser);
        mLog.debug( fileURL );

        long outId = 0;

        // outId is passed by value, so the logged value is still 0.
        result = URLGenerator.decomposeEntouragePersonURL(fileURL ,outId);
        if(result){
            Long a = new Long(outId);
            mLog.debug( a.toString());
        }

        // generate outlook person factory and decomposition.
        fileURL = URLGenerator.generateOutlookPersonUrl(new String("jsample@corp.example"));
        mLog.debug( fileURL );

        personURL = new StringBuffer();
        result = URLGenerator.decomposeOutlookPersonUrl(fileURL ,personURL);
        if(result){
            mLog.debug( personURL.toString() );
        }

        // Outlook Message URI methods.
        fileURL = URLGenerator.generateMsgOutlookURL(new String("c:\\mailbox\\inbox\\message1.txt"));
        mLog.debug( fileURL );

        personURL = new StringBuffer();

        result = URLGenerator.decomposeMsgOutlookURL(fileURL ,personURL);
        if(result){
            mLog.debug( personURL.toString() );
        }

        // Outlook Express Message URI methods.
        fileURL = URLGenerator.generateMsgOutlookExpressURL(new String("c:\\mailbox\\inbox\\message1.txt"));
        mLog.debug( fileURL );

        personURL = new StringBuffer();

        result = URLGenerator.decomposeMsgOutlookExpressURL(fileURL ,personURL);
        if(result){
            mLog.debug( personURL.toString() );
        }

        // Try to use encoding / decode
        String toEncode = new String("http://www.usatoday.com/abcd123434ABCD?filename=jsample.txt&input=123");
        mLog.debug(URLGenerator.encodeUrlPart(toEncode));
        mLog.debug(URLGenerator.decodeUrlPart(URLGenerator.encodeUrlPart(toEncode)));

    }


    ///////////////////////////////////////////////////////////
    // Helper functions: file URLs are scrambled with rot13,
    // so applying the scramble twice restores the original.
    ///////////////////////////////////////////////////////////
    protected static String scrambleFileURL(String url)
    {

        // Only ASCII letters rotate, by 13 within their case. Digits, '%', ':', '\\' and '?' stay,
        // so the length is unchanged.
        StringBuffer temp = new StringBuffer( url );

        char one_char;


        for (int i=0; i < url.length(); i++ )
        {
            one_char = temp.charAt(i);
            if ( one_char >= 'a' && one_char <= 'z' )
            {
                // For example, 'x' is 23; 23 + 13 = 36 and 36 % 26 = 10, giving 'k'. Applying the
                // rotation twice adds 26, which returns the original letter.
                one_char =  (char)((one_char - 'a' + 13) % 26 + 'a');
            }
            else if ( one_char >= 'A' && one_char <= 'Z' )
            {
                one_char =  (char)((one_char - 'A' + 13) % 26 + 'A');
            }
            temp.setCharAt( i , one_char );
        }

        return temp.toString();
    }


    protected static String unscrambleFileURL(String url)
    {
        // A 13-step rotation is its own inverse, so unscrambling is the same operation.
        return scrambleFileURL(url);

    }

    /** 
     * Permit media or people to represent themselves properly in
     * a URI world
     * @param urlPart is the string portian of a URL which needs to be 
     * encoded. Its UTF-8 bytes are percent-encoded except for the
     * characters listed below.
     * @see java.net.URLEncoder
     */
    public static String encodeUrlPart (String urlPart) 
    {
        if ( urlPart == null ) {
            return null;
        }

        // UTF-8 is a charset every Java platform must support, so getBytes does not reach the
        // catch below.
        StringBuffer outEncoded = null;

        try {
            
            // ordinary ASCII letters with a-z A-Z 0-9 have no conversion
            // ordinary ASCII non-letters  (- _ . !  ~ * ' ( ) ) have no conversion
            // the characters ( : / \ @ ) have no conversion
            // convert all other bytes (including control characters and the space character)
            // into %xx codes where xx is the hexadecimal representation of the byte.
        
            //Encode the bytes into urlPartBuffer
            byte[] urlPartBuffer = urlPart.getBytes("UTF-8");

            //Create a new StringBuffer object for holding the encoded result
            outEncoded = new StringBuffer();

            for(int i = 0; i < urlPartBuffer.length; i++){

                // The byte-to-char cast sign-extends, so bytes 0x80 to 0xFF become chars 0xFF80 to
                // 0xFFFF. These match no kept range and are always escaped.
                char character = (char)urlPartBuffer[i]; 

                //if the letter is with a-z A-Z 0-9 no encoding required
                if( ((character >= 'a')&&(character <= 'z'))||
                    ((character >= 'A')&&(character <= 'Z'))||
                    ((character >= '0')&&(character <= '9'))
                    ) {

                    //Append this character
                    outEncoded.append(character);
                }
            
                //ordinary ASCII non-letters don't need encoding
                else if((character == '-')||(character == '_')||
                        (character == '.')||(character == '!')||(character == '~')||
                        (character == '*')||(character == '\'')||
                        (character == '(')||(character == ')')
                ){
                    outEncoded.append(character);
                }
            
                //path and address characters don't need encoding either
                else if((character == ':')||(character == '/')||
                        (character == '\\')||(character == '@')
                    ) {
                    // '?', '%', '&', '=' and space are escaped, so '?' in an encoded part is never
                    // a separator and '%' only starts an escape.
                    outEncoded.append(character);
                }
            
        
                //any other character
                else {
                
                    //Append the last two hex digits of the character
                    //Prepend '%'
                    outEncoded.append('%');

                    // The "0000" padding guarantees two digits, and the last two are the byte.
                    // 0x0A gives "0000a" and then "%0a". 'é' is UTF-8 C3 A9, whose cast chars are
                    // 0xFFC3 and 0xFFA9, giving "%c3%a9". The hex is lower case.
                    String temp1String =  
                        "0000" + Integer.toHexString((int)character);
                    outEncoded.append( temp1String.substring( temp1String.length() - 2 ));
                }
            
            }//end for loop
        }//try
    
        catch(Exception e){
            mLog.error("unable to encode UrlPart: " + urlPart);
        }

        //return the encoded urlPart
        return outEncoded.toString();

    } //encodeUrlPart

    /**
     * This reverses encodeUrlPart: %xx becomes one byte and any other ASCII char becomes its own
     * byte, and the bytes are then read as UTF-8. parseInt accepts hex in either case. Null input,
     * any char at or above 0x80, or a truncated or non-hex escape such as "%4" gives null.
     */
    public static String decodeUrlPart(String encodedURLPart) {
    
        if ( encodedURLPart == null ) {
            return null;
        }

        // decodedPart stays null when the try block throws.
        String decodedPart = null;
        try {
            int outposition=0;
        
            //Buffer receiving the decoded bytes
            byte[] decodedPartBuffer = encodedURLPart.getBytes();
        
            for (int i=0; i<encodedURLPart.length(); i++) {
	        
                //read the character 
                char character = encodedURLPart.charAt(i);
            
                // A non-zero result of the 0xFF80 mask means the char is 0x80 or higher.
                if ( ( character & 0xFF80 ) != 0 ) {    
                    //the String should not have any non-ASCII charactes
                    mLog.error(
                        "High character found in encoded urlPart: " + encodedURLPart
                        );
                    return null;
                } 
                else if ( character == '%' ) {
                    // Create a String from if the next two characters represents a hex number
                    String temp2String  =  
                        encodedURLPart.substring(i + 1, i + 3);
                    // Parse (convert) the hex number (temp2String) as an int
                    int parsedHex = 
                        Integer.parseInt(temp2String, 16);

                    //append the parsedhex as byte at the end of decodedPartBuffer
                    decodedPartBuffer[outposition++] = (byte)parsedHex;
                
                    //increment i by 2, because we already read the two characters
                    i = i + 2;
                } else {
                    //it is not '%'; just append this character
                    decodedPartBuffer[outposition++]= (byte)character;
                }
            
            }//end for loop
            // Multi-byte sequences are joined here, so "%c3%a9" becomes 'é'. The String
            // constructor substitutes invalid UTF-8 instead of throwing.
            decodedPart = new String(decodedPartBuffer, 0, outposition, "UTF-8");
        
        }//try
    
        //if (encodedURLPart) contains anything that cannot be decoded
        catch(Exception e){
            mLog.error("unable to decode UrlPart: " + encodedURLPart );
        }

        //return the decoded encodedURLPart
        return decodedPart;
    }


} /* URLGenerator */
