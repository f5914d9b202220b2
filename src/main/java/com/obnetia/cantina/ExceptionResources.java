/*
 * Supplies the text for the package's exception messages as a ListResourceBundle, looked up by
 * String key. Each error has a base key whose value is the message text. It also has companion
 * keys formed from the base key plus a suffix: "pkg" holds the package name, "severity" holds a
 * level such as Error, Fatal or Implement, and an optional "notes" holds more detail. Some
 * messages contain caret-delimited placeholders such as ^id^, ^table^ or ^nountype^ to be filled
 * in by whatever builds the final message.
 */
package com.obnetia.cantina;

import java.util.Enumeration;
import java.util.ListResourceBundle;

/**
 * JAVADOC: Why not have a CantinaException that takes two args: an error string
 * and an exception
 *
 */
public final class ExceptionResources extends ListResourceBundle
{
    // JAVADOC: Is this covariant ?
    protected Object[][] getContents()
    {
        // ListResourceBundle calls this to get its key/value rows. Column zero of each row is the
        // String key and column one is the value, so every entry in mContents must keep that
        // two-column shape.
        return mContents;
    }
    
    /**
     * The returned keys include the pkg, severity and notes companion keys as separate entries,
     * next to the base message keys.
     */
    public Enumeration getKeys()
    {
        // Delegates to ListResourceBundle, which lists the keys from this bundle's table together
        // with those of any parent bundle.
        return super.getKeys();
    }
    // each message is defined as <key>, with extra entries <key> <stuff>
    static final Object  mContents[][] = 
    {
    
       /**
        * This is the exception that is thrown when there is an attempt to
        * remove a status from the agent cache and that status is not in
        * fact in the agent cache.
        */
        {"noStatusToDelete", "The Status object that you want to remove from the Agent's active task status list is NOT THERE" },
        {"noStatusToDelete  pkg", "com.obnetia.cantina"},
        {"noStatusToDelete  severity", "Error"},
        {"noStatusToDelete  notes", "The Status object that you want to remove from the Agent's active task status list is NULL"},
        
       {"noTaskIdToDelete", "The TASKID for the task you want to remove from the Agent's active task status list is NOT THERE" },
       {"noTaskIdToDelete  pkg", "com.obnetia.cantina"},
       {"noTaskIdToDelete  severity", "Error"},
       {"noTaskIdToDelete  notes", "The TASKID for the task you want to remove from the Agent's active task status list is NULL"},
       
       /**
        * This is the exception that is thrown when a property cannot be set
        * because there is no persistence manager.
        */
       {"noPersistanceMgr", "Persistence manager is NOT THERE so I cannot set the property" },
       {"noPersistanceMgr  pkg", "com.obnetia.cantina"},
       {"noPersistanceMgr  severity", "Implement"},
       {"noPersistanceMgr  notes", "Persistence manager is null"},

       /**
        * This is the exception that is thrown when a property cannot be got
        * because there is no persistence manager.
        */
       {"noPersistanceMgr2", "Persistence manager is NOT THERE so I cannot get the property" },
       {"noPersistanceMgr2  pkg", "com.obnetia.cantina"},
       {"noPersistanceMgr2  severity", "Implement"},
       {"noPersistanceMgr2  notes", "Persistence manager is null"},

       /**
        * This is the normal exception thrown when an Agent that is expected
        * to be found is not found.
        */
        
        {"agentNotFound", "Agent not found"},
        {"agentNotFound  pkg", "com.obnetia.cantina"},
        {"agentNotFound  severity", "Error"},
        
        {"agentNotFound2", "Agent not found"},
        {"agentNotFound2  pkg", "com.obnetia.cantina"},
        {"agentNotFound2  severity", "Error"},
        
       /**
        * This is the exception that is thrown when the EventManager
        * cannot be got.
        */
        
        {"noEventMgr", "Cannot Get EventManager"},
        {"noEventMgr  pkg", "com.obnetia.cantina"},
        {"noEventMgr  severity", "Fatal"},
        

       /**
        * Text for CantinaException object that is thrown by syncFileRelationship
        * method of Cantina class when url id is not supplied by one of the 
        * passed-in noun parameters.
        */
        {"noUrlId" , "target file of syncFileRelationship should have at least URL_ID supplied."},
        {"noUrlId  pkg", "com.obnetia.cantina"},
        {"noUrlId  severity", "Error"},
        
            
        /*=======================================================================*/

        /**
         * Text for CantinaException object that is thrown by syncFileRelationship
         * method of Cantina class when destination file path is null.
         */
         {"noTargetPath" , "targetFile contains null path."},
         {"noTargetPath  pkg", "com.obnetia.cantina"},
         {"noTargetPath  severity", "Error"},
/*=======================================================================*/

        /**
         * Text for CantinaException object that is thrown by syncFileRelationship
         * method of Cantina class when url id is not supplied by one of the 
         * passed-in noun parameters.
         */
         {"noUrlIds" , "both file nouns of syncFileRelationship should have at least URL_ID supplied."},
         {"noUrlIds  pkg", "com.obnetia.cantina"},
         {"noUrlIds  severity", "Error"},

        /**
         * Exception message when some one passes a null source noun.
         */
         {"nullSourceNoun" , "GetFullLegendData: Source Noun Cannot be null"},
         {"nullSourceNoun  pkg", "com.obnetia.cantina"},
         {"nullSourceNoun  severity", "Error"},
         
        /**
        * Exception message for an attempt to get an inactive conversation without 
        * actually first creating one.
        */
         {"noUnusedConversations" , "There are no more unused conversations!"},
         {"noUnusedConversations  pkg", "com.obnetia.cantina"},
         {"noUnusedConversations  severity", "Error"},

        /**
         * Exception message for an empty message list.
         */
         {"noMessageList" , "GetFullLegendData: Message list is null!"},
         {"noMessageList  pkg", "com.obnetia.cantina"},
         {"noMessageList  severity", "Error"},

        /**
         * Exception message for an empty file list.
         */
         {"noFileList", "GetFullLegendData: File list is null!"},
         {"noFileList  pkg", "com.obnetia.cantina"},
         {"noFileList  severity", "Error"},

        /**
         * Exception message for an empty person list.
         */
         {"noPersonList", "GetFullLegendData: Person list is null!"},
         {"noPersonList  pkg", "com.obnetia.cantina"},
         {"noPersonList  severity", "Error"},

         {"badNoun", "Cannot convert noun to hash"},
         {"badNoun  pkg", "com.obnetia.cantina"},
         {"badNoun  severity", "Error"},
         
         {"invalidConnection", "Cannot get connection"},
         {"invalidConnection  pkg", "com.obnetia.cantina"},
         {"invalidConnection  severity", "Fatal"},

         {"invalidConnection2", "Cannot get connection"},
         {"invalidConnection2  pkg", "com.obnetia.cantina"},
         {"invalidConnection2  severity", "Fatal"},

         {"timeout", "Timeout waiting for connection"},
         {"timeout  pkg", "com.obnetia.cantina"},
         {"timeout  severity", "Fatal"},
         
         {"badStart", "failed to startTransaction."},
         {"badStart  pkg", "com.obnetia.cantina"},
         {"badStart  severity", "Error"},
         
         {"badEnd", "Failed to endTransaction."},
         {"badEnd  pkg", "com.obnetia.cantina"},
         {"badEnd  severity", "Error"},
         
         {"badRollback", "Failed to rollback transaction."},
         {"badRollback  pkg", "com.obnetia.cantina"},
         {"badRollback  severity", "Error"},
         
         {"badCommit", "Failed to commit transaction."},
         {"badCommit  pkg", "com.obnetia.cantina"},
         {"badCommit  severity", "Error"},
        
         {"missingJar", "Make sure that you've included hsql.jar in the classpath!"},
         {"missingJar  pkg", "com.obnetia.cantina"},
         {"missingJar  severity", "Error"},

         {"invalidConnection3", "Cannot establish a connection to the database!"},
         {"invalidConnection3  pkg", "com.obnetia.cantina"},
         {"invalidConnection3  severity", "Fatal"},

         {"invalidDatabase", "Cannot get Database Metadata"},
         {"invalidDatabase  pkg", "com.obnetia.cantina"},
         {"invalidDatabase  severity", "Fatal"},

         {"invalidDatabase2", "SQL Exception getting table metadata"},
         {"invalidDatabase2  pkg", "com.obnetia.cantina"},
         {"invalidDatabase2  severity", "Fatal"},
         
         {"nounQueryFailed", "Cannot register noun types"},
         {"nounQueryFailed  pkg", "com.obnetia.cantina"},
         {"nounQueryFailed  severity", "Fatal"},
         
         {"relationQueryFailed", "Cannot register relation types"},
         {"relationQueryFailed  pkg", "com.obnetia.cantina"},
         {"relationQueryFailed  severity", "Fatal"},
         
         {"databaseUpdateFailed", "Cannot register relation types"},
         {"databaseUpdateFailed  pkg", "com.obnetia.cantina"},
         {"databaseUpdateFailed  severity", "Error"},
         
         {"metadataQueryFailed", "Cannot get Database Metadata"},
         {"metadataQueryFailed  pkg", "com.obnetia.cantina"},
         {"metadataQueryFailed  severity", "Error"},

         {"tableQueryFailed", "Cannot get tables"},
         {"tableQueryFailed  pkg", "com.obnetia.cantina"},
         {"tableQueryFailed  severity", "Error"},

         {"tableQueryFailed", "Cannot get tables"},
         {"tableQueryFailed  pkg", "com.obnetia.cantina"},
         {"tableQueryFailed  severity", "Error"},

         {"tableQueryFailed2", "SQL Exception getting table name"},
         {"tableQueryFailed2  pkg", "com.obnetia.cantina"},
         {"tableQueryFailed2  severity", "Error"},
         
         {"badGetNounEvent", "the GetNoun event must specify the noun id and noun type."},
         {"badGetNounEvent  pkg", "com.obnetia.cantina"},
         {"badGetNounEvent  severity", "Error"},

         {"unknownNounType", "GetNoun: unknown noun type: ^nountype^"},
         {"unknownNounType  pkg", "com.obnetia.cantina"},
         {"unknownNounType  severity", "Error"},
         
         {"badInventoryTable", "GNoun ID = ^id^ Not Found, but in inventory table"},
         {"badInventoryTable  pkg", "com.obnetia.cantina"},
         {"badInventoryTable  severity", "Error"},

         {"errorGettingNoun", "Database Error getting noun"},
         {"errorGettingNoun  pkg", "com.obnetia.cantina"},
         {"errorGettingNoun  severity", "Error"},

         {"badRelation", "Need to specify a type of relation"},
         {"badRelation  pkg", "com.obnetia.cantina"},
         {"badRelation  severity", "Error"},
        
         {"unspecifiedNoun", "Either the source or target noun must be specified"},
         {"unspecifiedNoun  pkg", "com.obnetia.cantina"},
         {"unspecifiedNoun  severity", "Error"},

         {"badParameters", "The source and target noun cannot both be specified"},
         {"badParameters  pkg", "com.obnetia.cantina"},
         {"badParameters  severity", "Error"},

         {"badRelation2", "Localbrain does not support relations other than HasPeople or HasDocument."},
         {"badRelation2  pkg", "com.obnetia.cantina"},
         {"badRelation2  severity", "Error"},
         
         {"badIdLookup", "Cannot lookup noun DBID"},
         {"badIdLookup  pkg", "com.obnetia.cantina"},
         {"badIdLookup  severity", "Error"},
         
         {"badRelatedNounLookup", "Database error getting related nouns" },
         {"badRelatedNounLookup  pkg", "com.obnetia.cantina"},
         {"badRelatedNounLookup  severity", "Error"},

         {"badPersonNameLookup", "Problem getting person names"},
         {"badPersonNameLookup  pkg", "com.obnetia.cantina"},
         {"badPersonNameLookup  severity", "Error"},
         
         {"cannotGetFileName", "Problem getting file names"},
         {"cannotGetFileName  pkg", "com.obnetia.cantina"},
         {"cannotGetFileName  severity", "Error"},

         {"badNounType", "Must specify noun type"},
         {"badNounType  pkg", "com.obnetia.cantina"},
         {"badNounType  severity", "Error"},
         
         {"noNoun", "Noun with ID ^id^ does not exist"},
         {"noNoun  pkg", "com.obnetia.cantina"},
         {"noNoun  severity", "Error"},
         
         {"noNoun2", "Noun with ID ^id^ does not exist"},
         {"noNoun2  pkg", "com.obnetia.cantina"},
         {"noNoun2  severity", "Error"},
         
         {"noNoun3", "Noun with ID ^id^ does not exist"},
         {"noNoun3  pkg", "com.obnetia.cantina"},
         {"noNoun3  severity", "Error"},
         
         {"noNoun4", "Noun with ID ^id^ does not exist"},
         {"noNoun4  pkg", "com.obnetia.cantina"},
         {"noNoun4  severity", "Error"},
         
         {"noNoun5", "Noun with ID ^id^ does not exist"},
         {"noNoun5  pkg", "com.obnetia.cantina"},
         {"noNoun5  severity", "Error"},

         {"unknownTable", "Unknown table name: ^table^"},
         {"unknownTable  pkg", "com.obnetia.cantina"},
         {"unknownTable  severity", "Error"},

         {"notImplemented", "Unknown table name: ^table^"},
         {"notImplemented  pkg", "com.obnetia.cantina"},
         {"notImplemented  severity", "Error"},
         
         {"sqlError", "USQL Error Querying Nouns"},
         {"sqlError  pkg", "com.obnetia.cantina"},
         {"sqlError  severity", "Error"},

         {"messageContainerNotFound", "Either the message container ID (^id^) is invalid, " + 
                                      "or the database message store is out of sync with emaill app message store."},
         {"messageContainerNotFound  pkg", "com.obnetia.cantina"},
         {"messageContainerNotFound  severity", "Error"},

         {"unknowNounType", "Unknown noun type"},
         {"unknowNounType  pkg", "com.obnetia.cantina"},
         {"unknowNounType  severity", "Error"},

         {"couldNotUnpickle", "Database exception unpickling noun"},
         {"couldNotUnpickle  pkg", "com.obnetia.cantina"},
         {"couldNotUnpickle  severity", "Error"},
         
         {"badFileQuery", "Bad Database query for File Instances"},
         {"badFileQuery  pkg", "com.obnetia.cantina"},
         {"badFileQuery  severity", "Error"},

         {"noFileName", "Cannot get conversations for a file without a name!"},
         {"noFileName  pkg", "com.obnetia.cantina"},
         {"noFileName  severity", "Error"},

         {"emptyActiveFile", "Active file noun is empty !"},
         {"emptyActiveFile  pkg", "com.obnetia.cantina"},
         {"emptyActiveFile  severity", "Error"},

         {"badConversations", "Error happend while accessing conversations for given file noun."},
         {"badConversations  pkg", "com.obnetia.cantina"},
         {"badConversations  severity", "Error"},

         {"badClose", "Failed to close result set and sql statements."},
         {"badClose  pkg", "com.obnetia.cantina"},
         {"badClose  severity", "Error"},

         {"emptyMailNoun", "Active mail noun is empty !"},
         {"emptyMailNoun  pkg", "com.obnetia.cantina"},
         {"emptyMailNoun  severity", "Error"},
         
         {"badConversations2", "Error happend while accessing conversations for given message noun. "},
         {"badConversations2  pkg", "com.obnetia.cantina"},
         {"badConversations2  severity", "Error"},
         
         {"badClose2", "Failed to close result set and sql statements."},
         {"badClose2  pkg", "com.obnetia.cantina"},
         {"badClose2  severity", "Error"},

         {"badActivePerson", "Active person noun is empty !"},
         {"badActivePerson  pkg", "com.obnetia.cantina"},
         {"badActivePerson  severity", "Error"},
         
         {"badConversations3", "Error happend while accessing conversations for given person noun. "},
         {"badConversations3  pkg", "com.obnetia.cantina"},
         {"badConversations3  severity", "Error"},
         
         {"badClose3", "Failed to close result set and sql statements."},
         {"badClose3  pkg", "com.obnetia.cantina"},
         {"badClose3  severity", "Error"},

         {"badClose4", "Failed to close result set and sql statements."},
         {"badClose4  pkg", "com.obnetia.cantina"},
         {"badClose4  severity", "Error"},
         
         {"badConversations4", "Error happend while accessing messages for given conversation_id. "},
         {"badConversations4  pkg", "com.obnetia.cantina"},
         {"badConversations4  severity", "Error"},

         {"cannotGetFiles", "Cannot get files for document"},
         {"cannotGetFiles  pkg", "com.obnetia.cantina"},
         {"cannotGetFiles  severity", "Error"},

         {"failureCounting", "Failure counting nouns of type: ^type^."},
         {"failureCounting  pkg", "com.obnetia.cantina"},
         {"failureCounting  severity", "Error"},

         {"invalidConnection4", "In the process of initializing the database"},
         {"invalidConnection4 pkg", "com.obnetia.cantina"},
         {"invalidConnection4 severity","Fatal" },

         
         {"diskFull", "The volume is full, please free some space on the volume and restart Six Degrees."},
         {"diskFull  pkg", "com.obnetia.cantina"},
         {"diskFull  severity", "Fatal"},
    
    
};

}// end of class ExceptionResources
