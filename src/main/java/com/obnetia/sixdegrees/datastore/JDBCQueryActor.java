/*
 * Answers lookups from the data store's event objects by building SQL for tables such as
 * MAILMESSAGES, FILEINSTANCES, PEOPLE, MAILFOLDERS, CONVERSATIONS, DOCUMENTS, RELATIONS and
 * DOCRELATIONS, then turns the result rows back into noun objects. Every query goes through the
 * shared connection actor. The noun and relation lookups translate class names into table names
 * and numeric type ids, and the message-store lookup translates container-id strings into the
 * integer CONTAINER_ID column. The row mappers (fileFromRow, messageFromRow, personFromRow,
 * mailFolderFromRow, conversationFromRow) are shared by the processEvent handlers and by the
 * conversation-discovery methods, which walk from people, files or messages through the relation
 * tables to conversation ids and from conversations back out to files and people. Many methods
 * call yieldCPU between queries so that other threads get a turn.
 */
package com.obnetia.sixdegrees.datastore;

import com.obnetia.SixDegreesException;
import com.obnetia.event.GetFileNames;
import com.obnetia.event.GetMsgCountOnContainerID;
import com.obnetia.event.GetMsgUrlsOnContainerID;
import com.obnetia.event.GetNoun;
import com.obnetia.event.GetRelatedNouns;
import com.obnetia.event.IterateNouns;
import com.obnetia.event.QueryNouns;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.Conversation;
import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.sixdegrees.nouns.MailFolder;
import com.obnetia.sixdegrees.nouns.MailMessage;
import com.obnetia.sixdegrees.nouns.Person;
import com.obnetia.sixdegrees.nouns.SD_Document;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Retrieves information from the datastore.
 *
 */

class JDBCQueryActor
    implements PropertyNames
{
    /**
     * Runs every query and prepared statement in this class, and is also the source of the noun
     * and relation type lookups read in the constructor.
     */
    private JDBCConnectionActor mConnectionActor = null;
    /**
     * Translates noun class names into table names and numeric noun type ids, and numeric ids back
     * into table names (getTableFromClass, getIDFromClassName, getTableFromID).
     */
    private NounTypeLookup mNounLookup = null;
    /**
     * Translates relation class names into the numeric RELATION_TYPE values stored in RELATIONS
     * and DOCRELATIONS rows, so relation rows can be labelled or filtered by type.
     */
    private RelationTypeLookup mRelationLookup = null;
    /**
     * Maps a message's container-id string to the integer stored in the CONTAINER_ID column and
     * back; unlike the other two lookups it comes from a static accessor, not from the connection
     * actor.
     */
    private MsgStoreLookup mMsgStoreLookup = null;

    /**
     * General category for errors and warnings, including failures while closing result sets,
     * which are logged rather than thrown in most handlers.
     */
    static Category mLog = Category.getInstance(
        "com.obnetia.sixdegrees.datastore.JDBCQueryActor");
    /**
     * When info logging is enabled on this category, each row mapper logs the noun it has just
     * built via its toString.
     */
    static Category mSmokeLog = Category.getInstance(
        "com.obnetia.smoketest.JDBCQueryActor");
    /**
     * Receives elapsed times in milliseconds for the timed handlers: file names, related nouns and
     * noun queries.
     */
    static Category mTiming = Category.getInstance("timing");

    // Noun and relation classes, resolved by name on first use
    static Class fileInstanceClass;
    /**
     * Each of these static Class fields starts null and is filled the first time an expression of
     * the form field == null ? (field = classForName(name)) : field is evaluated; later
     * evaluations reuse the cached object, and the getName() of that object is what event strings
     * are compared against.
     */
    static Class mailMessageClass;
    static Class personClass;
    static Class mailFolderClass;
    static Class hasPeopleClass;
    static Class conversationClass;
    static Class hasDocumentClass;
    static Class hasRevisionClass;
    static Class hasRenditionClass;
    static Class hasInstanceClass;
    static Class sdDocumentClass;

    /**
     * Create a Query Actor
     *
     * @param connectionActor A JDBC Connection Actor
     */
    public JDBCQueryActor(JDBCConnectionActor connectionActor)
    {
        // The lookup objects are read from the connection actor once here and held for the whole
        // life of this query actor.
        mConnectionActor = connectionActor;
        mNounLookup = mConnectionActor.getNounTypeLookup();
        mRelationLookup = mConnectionActor.getRelationTypeLookup();
        // The message-store lookup is obtained through its static accessor, so it does not depend
        // on the connection actor passed in.
        mMsgStoreLookup = MsgStoreLookup.getMsgStoreLookup();
    }

    /**
     * Given a string with the path to a java class, give
     * us the class.
     *
     * @param className Name of the calss, including package
     * name.
     */
    static Class classForName(String className)
    {
        // Used by the lazy Class-field expressions throughout the class; because it throws no
        // checked exception it can sit inside a conditional expression.
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // The checked ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError
            // carrying the same message, so callers need no try block and a missing noun class
            // stops the call immediately.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Creates a where clause (SQL conditional expression) based on the fields
     * with values in the noun.
     *
     * @param base Noun to build the query on.
     *
     * @param query utility class for constructing the query string
     */
    private void constructWhereClause(BaseNoun base, StringBuffer query)
    {
        // Appends one "COLUMN = literal" term for each non-null field, joined with "and"; null
        // fields are skipped, so a noun with no fields set leaves the buffer unchanged. The WHERE
        // keyword is never written here, so callers prepend it. Noun types other than the four
        // handled branches append nothing. Example: a MailMessage with ID "u1" and subject "Hi"
        // yields "URL_ID = 'u1' and SUBJECT = 'Hi' ".
        if (base instanceof MailMessage)
        {
            MailMessage msg = (MailMessage)base;
            // Counts the terms written so far; "and " is only emitted before the second and later
            // terms, so a single term never starts with a conjunction.
            int count = 0;

            if (msg.getID() != null)
            {
                query.append("URL_ID = ");
                // String values go through createColumnString, which quotes and escapes them, so
                // the literal can be spliced straight into the SQL text.
                query.append(createColumnString(msg.getID()));
                query.append(" ");
                count++;
            }

            if (msg.getName() != null)
            {
                if (count != 0) query.append("and ");
                query.append("NAME = ");
                query.append(createColumnString(msg.getName()));
                query.append(" ");
                count++;
            }

            if (msg.getTopic() != null)
            {
                if (count != 0) query.append("and ");
                query.append("TOPIC = ");
                query.append(createColumnString(msg.getTopic()));
                query.append(" ");
                count++;
            }

            if (msg.getSubject() != null)
            {
                if (count != 0) query.append("and ");
                query.append("SUBJECT = ");
                query.append(createColumnString(msg.getSubject()));
                query.append(" ");
                count++;
            }

            // The container id is a string on the noun but an integer in the table, so it is
            // translated through the message-store lookup before being written.
            String containerID_String = msg.getContainerID();
            if (containerID_String != null)
            {
                Integer containerID =
                    mMsgStoreLookup.getIDFromContainerID(containerID_String);
                // A container id the lookup does not know is written as -1 rather than dropped, so
                // the CONTAINER_ID term is still present and still narrows the search.
                if (containerID == null) containerID = new Integer(-1);
                if (count != 0) query.append("and ");
                query.append("CONTAINER_ID = ");
                // The Integer is appended through its toString, unquoted, because CONTAINER_ID is
                // a numeric column.
                query.append(containerID);
                query.append(" ");
                count++;
            }
        }
        else if (base instanceof FileInstance)
        {
            // The file, person and folder branches write each term with a leading space, for
            // example " NAME = 'a.doc' "; the extra whitespace does not change the meaning of the
            // SQL.
            FileInstance fi = (FileInstance)base;
            int count = 0;

            if (fi.getID() != null)
            {
                // For files only URL_ID, NAME, PATH, AUTHOR and TITLE are matched here; dates and
                // sizes are handled only by queryFiles.
                query.append(" URL_ID = ");
                query.append(createColumnString(fi.getID()));
                query.append(" ");
                count++;
            }

            if (fi.getName() != null)
            {
                if (count != 0) query.append("and ");
                query.append(" NAME = ");
                query.append(createColumnString(fi.getName()));
                query.append(" ");
                count++;
            }

            if (fi.getPath() != null)
            {
                if (count != 0) query.append(" and ");
                query.append(" PATH = ");
                query.append(createColumnString(fi.getPath()));
                query.append(" ");
                count++;
            }

            if (fi.getAuthor() != null)
            {
                if (count != 0) query.append("and ");
                query.append(" AUTHOR = ");
                query.append(createColumnString(fi.getAuthor()));
                query.append(" ");
                count++;
            }

            if (fi.getTitle() != null)
            {
                if (count != 0) query.append("and ");
                query.append(" TITLE = ");
                query.append(createColumnString(fi.getTitle()));
                query.append(" ");
                count++;
            }
        }
        else if (base instanceof Person)
        {
            // Persons are matched on URL_ID, NAME and EMAIL; getConversationIDsForPerson relies on
            // this branch to build its PEOPLE lookups.
            Person person = (Person)base;
            int count = 0;

            if (person.getID() != null)
            {
                query.append(" URL_ID = ");
                query.append(createColumnString(person.getID()));
                query.append(" ");
                count++;
            }

            if (person.getName() != null)
            {
                if (count != 0) query.append("and ");
                query.append(" NAME = ");
                query.append(createColumnString(person.getName()));
                query.append(" ");
                count++;
            }

            // The email value is used exactly as given; getConversationIDsForPerson lower-cases it
            // before it reaches this point.
            if (person.getEmailAddress() != null)
            {
                if (count != 0) query.append("and ");
                query.append(" EMAIL = ");
                query.append(createColumnString(person.getEmailAddress()));
                query.append(" ");
                count++;
            }

        }
        else if (base instanceof MailFolder)
        {
            // Folders are matched on URL_ID, NAME and PATH only.
            MailFolder folder = (MailFolder)base;
            int count = 0;

            if (folder.getID() != null)
            {
                query.append(" URL_ID = ");
                query.append(createColumnString(folder.getID()));
                query.append(" ");
                count++;
            }

            if (folder.getName() != null)
            {
                if (count != 0) query.append("and ");
                query.append(" NAME = ");
                query.append(createColumnString(folder.getName()));
                query.append(" ");
                count++;
            }

            if (folder.getPath() != null)
            {
                if (count != 0) query.append("and ");
                query.append(" PATH = ");
                query.append(createColumnString(folder.getPath()));
                query.append(" ");
                count++;
            }

        }
    }

    /**
     * Pull the data for a conversation from a result set and load
     * it into a Conversation object.  Items are pulled in in the
     * lowest order that they appear in the result set.
     *
     * @param result Result set from a query.
     *
     * @throws SQLException Any problem accessing the data.
     */
    private Conversation conversationFromRow(ResultSet result)
        throws SQLException, DataStoreException
    {
        // Unlike the other nouns, a conversation's public id is the numeric ID column read as
        // text, not a URL_ID; getMessagesForConversation and getPeopleFilesForConversation parse
        // that text back with Integer.parseInt.
        Conversation conv = new Conversation();

        conv.setID(result.getString("ID"));
        conv.setName(result.getString("NAME"));
        // The lower-case column label works because JDBC column-label lookup is case-insensitive.
        conv.setLastMessageDate(result.getTimestamp("last_message_date"));
        conv.setExpires(result.getTimestamp("EXPIRES"));

        if (mSmokeLog.isInfoEnabled())
        {
            mSmokeLog.info("conversationFromRow: conv=" + conv.toString());
        }

        // The integer primary key is kept as the DBID property so the persistence layer can reach
        // the row without another lookup.
        conv.setProperty("DBID", new Integer(result.getInt("ID")));

        return conv;
    }

    /**
     * Determines how many rows there are in the table for the given noun.
     *
     * Can optionally pass a WHERE clause (without the WHERE keyword) to
     * only count rows that match the WHERE clause.
     *
     * @param clazz The noun type to count.
     *
     * @param whereClause The WHERE clause.
     *
     * @throws DataStoreException if the noun type is missing or the
     * count fails.
     */
    private long countNouns(Class clazz, String whereClause)
        throws DataStoreException
    {
        // Starts at -1, but the method either overwrites it with the count or throws, so -1 is
        // never returned.
        long rows = -1;

        if (clazz == null)
        {
            // A null class is rejected before any query is built, because the table name is
            // derived from the class name.
            ResourceBundle bundle = ResourceBundle.getBundle(
               "com.obnetia.cantina.ExceptionResources",
               Locale.getDefault());
            DataStoreException qE = new DataStoreException(
               bundle.getString("badNounType  pkg"), "badNounType",
               bundle.getString("badNounType"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            throw qE;
        }

        ResultSet result = null;

        try
        {
            // The table comes from the noun lookup. The where clause must carry its own WHERE
            // keyword and is appended after a single space; for container id 7 the handler for
            // GetMsgCountOnContainerID produces "select count(ID) from <table> where CONTAINER_ID
            // = 7".
            String nounTable = mNounLookup.getTableFromClass(clazz.getName());
            String query = "select count(ID) from " + nounTable;
            if (whereClause != null && whereClause.length() > 0)
            {
                query += " " + whereClause;
            }

            result = mConnectionActor.executeQuery(query);

            // An aggregate count returns one row, so finding no row is reported as an unknown noun
            // type instead of returning zero.
            if (result.next())
            {
                rows = result.getLong(1);
            }
            else
            {
                // Error, cant't interpret the result
                ResourceBundle bundle = ResourceBundle.getBundle(
                   "com.obnetia.cantina.ExceptionResources",
                   Locale.getDefault());
                DataStoreException qE = new DataStoreException(
                   bundle.getString("unknowNounType  pkg"),
                   "unknowNounType",
                   bundle.getString("unknowNounType"));
                qE.setSeverity(SixDegreesException.kSeverity_Error);
                throw qE;
            }
        }
        catch (SQLException e)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
               "com.obnetia.cantina.ExceptionResources",
               Locale.getDefault());
            DataStoreException qE = new DataStoreException(
               bundle.getString("failureCounting  pkg"),
               "failureCounting",
               bundle.getString("failureCounting"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            qE.setSourceException(e);
            // The failing class's toString is passed as the "type" parameter for message
            // formatting, and the SQL exception is attached as the source.
            Hashtable params = new Hashtable();
            params.put("type", clazz.toString());
            qE.setParamList(params);
            throw qE;
        }
        finally
        {
            // A failure while closing is only logged, so it does not hide the count already read
            // or the exception already being thrown.
            try {if (result != null) result.close();} catch (SQLException e)
            {
                mLog.error("Exception cleaning up", e);
            }
        }

        return rows;
    }

    /**
     * Renders a number as a bare SQL literal through its toString, or the unquoted keyword null
     * when absent; for example a Long of 2048 becomes 2048.
     */
    private String createColumnNumber(Number number)
    {
        if (number == null) return "null";
        else return number.toString();
    }

    /**
     * Returns the value between single quotes after passing it through SQLUtils.escapeString, or
     * the unquoted keyword null; for example abc becomes 'abc'.
     */
    private String createColumnString(String incomingString)
    {
        if (incomingString == null) return "null";

        StringBuffer completeString = new StringBuffer();
        completeString.append("'");
        completeString.append(SQLUtils.escapeString(incomingString));
        completeString.append("'");

        return completeString.toString();
    }

    /**
     * Wraps the time in a java.sql.Timestamp so its toString gives the JDBC timestamp text form
     * (year-month-day, then hours, minutes, seconds and fractional seconds), which is then
     * single-quoted; null becomes the unquoted keyword null.
     */
    private String createColumnTimestamp(Date in)
    {
        if (in == null)
        {
            return "null";
        }
        else
        {
            Timestamp value = new Timestamp(in.getTime());
            StringBuffer completeString = new StringBuffer("'");
            completeString.append(value.toString());
            completeString.append("'");
            return completeString.toString();
        }
    }

    /**
     * Pull the data for a File from a result set and load
     * it into a FileInstance object.  Items are pulled in in the
     * lowest order that they appear in the result set.
     *
     * @param result Result set from a query.
     *
     * @throws SQLException Any problem accessing the data.
     * @throws DataStoreException Any problem caused by the misaligned data.
     */
    private FileInstance fileFromRow(ResultSet result)
        throws SQLException, DataStoreException
    {
        // Maps one FILEINSTANCES row onto a new FileInstance; the result set must already be
        // positioned on a row by the caller.
        FileInstance fi = new FileInstance();


        fi.setName(result.getString("NAME"));
        fi.setID(result.getString("URL_ID"));
        fi.setPath(result.getString("PATH"));
        fi.setCreationDate(result.getTimestamp("CREATION_DATE"));
        fi.setLastModified(result.getTimestamp("LAST_MODIFIED"));

        // SIZE and PHYSICAL_SIZE are read as BigDecimal so that an SQL NULL stays null on the noun
        // instead of turning into 0; longValue drops any fractional part.
        BigDecimal size = result.getBigDecimal("SIZE");
        if (size != null)
        {
            fi.setSize(new Long(size.longValue()));
        }
        BigDecimal physicalSize = result.getBigDecimal("PHYSICAL_SIZE");
        if (physicalSize != null)
        {
            fi.setPhysicalSize(new Long(physicalSize.longValue()));
        }
        fi.setTitle(result.getString("TITLE"));
        fi.setAuthor(result.getString("AUTHOR"));
        // getInt returns 0 for SQL NULL, so 0 is taken to mean no creator and is stored as null; a
        // stored value of 0 is mapped to null in the same way.
        int creatorID = result.getInt("CREATOR");
        if (creatorID == 0)
        {
            fi.setCreator(null);
        }
        else
        {
            fi.setCreator(new Integer(creatorID));
        }
        // Same convention as the creator: 0, including a NULL column, leaves the file type unset.
        int fileTypeID = result.getInt("FILETYPE");
        if (fileTypeID == 0)
        {
            fi.setFileType(null);
        }
        else
        {
            fi.setFileType(new Integer(fileTypeID));
        }
        // Read as BigDecimal so a NULL checksum is kept distinct from a checksum of 0.
        BigDecimal checksum = result.getBigDecimal("CHECKSUM");
        if (checksum == null)
        {
            fi.setChecksum(null);
        }
        else
        {
            fi.setChecksum(new Long(checksum.longValue()));
        }

        fi.setExpires(result.getTimestamp("EXPIRES"));

        if (mSmokeLog.isInfoEnabled())
        {
            mSmokeLog.info("fileFromRow: fi=" + fi.toString());
        }

        // The integer primary key is kept as the DBID property, while the public id set above is
        // the URL_ID.
        fi.setProperty("DBID", new Integer(result.getInt("ID")));

        return fi;
    }

    /**
     * Adds the conversation IDs of the messages matching a seed
     * message to a list.
     *
     * @param convIDs List receiving the conversation IDs.
     *
     * @param seed Message with the fields to match on.
     *
     * @throws DataStoreException A problem with the data store.
     */
    private void getConvIDsOnMsg(ArrayList convIDs, MailMessage seed)
    	throws DataStoreException
    {
        // Starts empty; constructWhereClause fills it from whichever field the caller set on the
        // seed.
        StringBuffer whereClause = new StringBuffer("");
        ResultSet result = null;
        
        // The callers in getConversationIDsForMessage each set exactly one field on the seed, so
        // the clause holds a single term such as TOPIC = 'x'.
        constructWhereClause(seed, whereClause);

        try
        {
        	// DISTINCT removes duplicates within this one query, but ids are appended to the
        	// caller's list as they are read, so repeated calls on the same list can add the same
        	// id again.
        	result = mConnectionActor.executeQuery(
        	    "Select distinct Conversation_ID from mailmessages where " +
        		whereClause.toString());
        	
            while (result.next())
            {
            	// Column 1 is Conversation_ID; a NULL value reads as 0 through getInt.
            	convIDs.add(new Integer(result.getInt(1)));
            }
            result.close();
        }
        catch (SQLException sqlX)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
                "com.obnetia.cantina.ExceptionResources",
                Locale.getDefault());
            DataStoreException qE = new DataStoreException(
                bundle.getString("badConversations2  pkg"),
                "badConversations2",
                bundle.getString("badConversations2"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            throw qE;
        }
    }

    /**
     * Returns a list of conversation IDs for a given file.
     *
     * @param fi A file instance.
     * 
     * @param incomingConvIDs Conversations that are associated with
     * this file already.
     * 
     * @return A list of conversation IDs this file has potential links to.
     *
     * @throws DataStoreException A problem with the data store.
     */
    ArrayList getConversationIDsForFile(
        FileInstance fi, ArrayList incomingConvIDs)
        throws DataStoreException
    {
        // Walks three levels: files with the same name in FILEINSTANCES, then the DOCRELATIONS
        // source rows that point at those files (documents), then the RELATIONS source rows that
        // point at those documents (conversations). Each level is deduplicated before the next
        // query runs.
        ArrayList outgoingConvIDs = new ArrayList();
        
        // The name is the only search key, so a file without one is rejected before any query.
        if (fi.getName() == null)
        {
            // Bad search seed
            ResourceBundle bundle = ResourceBundle.getBundle(
               "com.obnetia.cantina.ExceptionResources",
               Locale.getDefault());
            DataStoreException qE = new DataStoreException(
               bundle.getString("noFileName  pkg"), "noFileName",
               bundle.getString("noFileName"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            throw qE;
        }

        // The seed carries only the name, so the caller's path, author or URL id do not narrow the
        // match; a file of the same name at another path counts as the same file here.
        BaseNoun seed = new FileInstance();
        seed.setName(fi.getName());
        StringBuffer whereClause = new StringBuffer("");
        constructWhereClause(seed, whereClause);

        if (whereClause.length() == 0)
        {
            // nothin' to search on!
            ResourceBundle bundle = ResourceBundle.getBundle(
               "com.obnetia.cantina.ExceptionResources",
               Locale.getDefault());
            DataStoreException qE = new DataStoreException(
               bundle.getString("emptyActiveFile  pkg"),
               "emptyActiveFile",
               bundle.getString("emptyActiveFile"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            throw qE;
        }

        // Primary keys of every FILEINSTANCES row sharing the name.
        ArrayList activeFiles = new ArrayList();

        // Yields before each of the three query stages so a long walk does not hold the processor.
        yieldCPU();

        ResultSet result = null;
        try
        {
            String query = "select id from fileinstances where " +
               whereClause.toString();

            result = mConnectionActor.executeQuery(query);

            while (result.next())
            {
            	activeFiles.add(new Integer(result.getInt("id")));
            }
            result.close();
            
            // No file with that name means nothing can link to it; the empty list is returned and
            // the incoming list is left untouched.
            if (activeFiles.size() == 0) return outgoingConvIDs;

            yieldCPU();

            Iterator actives = activeFiles.iterator();
            // Keyed by document id so a document linked to several of the matching files is only
            // queried once in the next stage.
            HashMap activeDocs = new HashMap();

            while (actives.hasNext())
            {
            	Integer activeID = (Integer)actives.next();
            	
	            // One query per matching file; each row's source noun is a document that points at
	            // that file.
	            result = mConnectionActor.executeQuery(
	                "select source_noun_id from docrelations where " +
	                "target_noun_id = " + activeID.intValue());

	            while (result.next())
	            {
	            	// Now we have a document associated with the active file
	            	Integer id = new Integer(result.getInt("source_noun_id"));
	            	activeDocs.put(id, id);
	            }
	            result.close();
            }

            yieldCPU();
            
            Iterator docs = activeDocs.values().iterator();
            // Keyed by conversation id so a conversation reached through several documents appears
            // once in the output.
            HashMap activeConvs = new HashMap();

            while (docs.hasNext())
            {
                Integer targetID = (Integer)docs.next();

                // Only the target id is matched here, with no filter on relation or noun type, so
                // every source row pointing at a document id is taken as a conversation id.
                result = mConnectionActor.executeQuery(
                    "Select source_noun_id from relations where " +
                		"target_noun_id = " + targetID.intValue());

                while (result.next())
                {
                    // Now we have a conversation
                	Integer id = new Integer(result.getInt("source_noun_id"));
                    activeConvs.put(id, id);
                }
                result.close();
            }

            // When no conversation points at the documents, the document ids themselves are
            // appended to the caller's incomingConvIDs list, and the returned list stays empty;
            // the caller must be prepared to find document ids in that list.
            if (activeConvs.size() == 0)
            {
                // No conversations on the documents, hand the
                // documents back through the incoming list
                incomingConvIDs.addAll(activeDocs.values());
            }

            // The output order follows HashMap iteration, not database order.
            outgoingConvIDs.addAll(activeConvs.values());
            yieldCPU();

        }
        catch (SQLException sqlX)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
                "com.obnetia.cantina.ExceptionResources",
                Locale.getDefault());
            DataStoreException qE = new DataStoreException(
                bundle.getString("badConversations  pkg"),
                "badConversations",
                bundle.getString("badConversations"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            throw qE;
        }
        finally
        {
            try
            {
                if (result != null) result.close();
            }
            catch (SQLException sqlX)
            {
                ResourceBundle bundle = ResourceBundle.getBundle(
                    "com.obnetia.cantina.ExceptionResources",
                    Locale.getDefault());
                DataStoreException qE = new DataStoreException(
                    bundle.getString("badClose  pkg"),
                    "badClose",
                    bundle.getString("badClose"));
                qE.setSeverity(SixDegreesException.kSeverity_Error);
                throw qE;
            }
            // Clearing the local variable has no effect outside the method; the result set itself
            // was closed just above.
            result = null;
        }
        
        return outgoingConvIDs;
    }

    /**
     * Gets a list of conversation IDs associated with a message.
     * 
     * @param activeMsg Newly added message.
     * 
     * @return List of Integers with conversation IDs.
     * 
     * @throws DataStoreException Any problem with the data store.
     */
    ArrayList getConversationIDsForMessage(MailMessage activeMsg)
        throws DataStoreException
    {
        // Tries keys in a fixed order, URL_ID, then TOPIC, then SUBJECT, then for user-entered
        // messages an exact NAME and finally a NAME LIKE pattern. Each later step only runs while
        // the list is still empty, so the first step that finds anything decides the result.
        ArrayList conversationIDs = new ArrayList();
        
        // A message flagged in the tmp.IsNewMessage property as new cannot yet belong to a stored
        // conversation, so no query is made.
        Boolean newMsg = (Boolean)activeMsg.getProperty(
            "tmp.IsNewMessage");

        if (newMsg != null && newMsg.booleanValue())
        {
            // Brand-spankin' new
            return conversationIDs;
        }

        Object obj = activeMsg.getProperty(
            "IsUserEntered");
        // True only when the IsUserEntered property equals Boolean.TRUE; a missing property or any
        // other value counts as false, which disables both name-based steps below.
        boolean userEntered = (obj != null
            && obj.equals(Boolean.TRUE) == true? true: false);
        
        yieldCPU();

        ResultSet result = null;

        // A URL id match is the most specific key, so it is tried first.
        if (activeMsg.getID() != null)
        {
            MailMessage seed = new MailMessage();
            seed.setID(activeMsg.getID());
            getConvIDsOnMsg(conversationIDs, seed);
            yieldCPU();
        }
        
        if (conversationIDs.isEmpty() && activeMsg.getTopic() != null)
        {
            MailMessage seed = new MailMessage();
            seed.setTopic(activeMsg.getTopic());
            getConvIDsOnMsg(conversationIDs, seed);
            yieldCPU();
        }
        
        if (conversationIDs.isEmpty() && activeMsg.getSubject() != null)
        {
            MailMessage seed = new MailMessage();
            seed.setSubject(activeMsg.getSubject());
            getConvIDsOnMsg(conversationIDs, seed);
            yieldCPU();
        }
        
        // Exact name matching is only attempted for user-entered messages.
        if (userEntered && conversationIDs.isEmpty() && activeMsg.getName() != null)
        {
            MailMessage seed = new MailMessage();
            seed.setName(activeMsg.getName());
            getConvIDsOnMsg(conversationIDs, seed);
            yieldCPU();
        }
        
        // Last resort for user-entered messages: a LIKE search on a fragment of the name, run only
        // when every step above found nothing.
        if (userEntered && conversationIDs.isEmpty())
        {
            if (activeMsg.getName() != null)
            {
                String sub = activeMsg.getName();
                // Only the first percent sign is examined. If it lies in the first half of the
                // name the text after it is kept, otherwise the text before it. Example:
                // "ab%cdefg" has length 8 and the sign at 2, below 4, so the fragment is "cdefg";
                // "abcdef%g" has the sign at 6, so the fragment is "abcdef".
                int percentLoc = sub.indexOf("%");
                if (percentLoc >= 0)
                {
                    if (percentLoc < ((sub.length()) / 2))
                    {
                        sub = sub.substring(percentLoc + 1, sub.length());
                    }
                    else
                    {
                        sub = sub.substring(0, percentLoc);
                    }
                }
                // The fragment is wrapped in wildcards, so "cdefg" becomes the pattern %cdefg% and
                // matches any name containing it; percent signs after the first stay in the
                // fragment and also act as wildcards.
                sub = "%" + sub + "%";
                String query = "Select distinct " +
                	"Conversation_ID from mailmessages " +
                	"where name like " +
                	createColumnString(sub);
                // The generated query is logged at warn level on every use of this step.
                mLog.warn("query = " + query);

                result = null;

                try
                {
                	result = mConnectionActor.executeQuery(query);
	        	
                    while (result.next())
                    {
                    	conversationIDs.add(new Integer(result.getInt(1)));
                    }
                    result.close();
                    result = null;
                }
                catch (SQLException sqlX)
                {
                    mLog.error("sql exception for query : " + query);
                }
                
            }
        }

        return conversationIDs;
    }

    /**
     * Returns a list of conversation IDs associated with a person
     * 
     * @param person Person with name or e-mail address to match against
     * 
     * @return List of Integers with conversation IDs.
     * 
     * @throws DataStoreException Any problem with the data store.
     */
    ArrayList getConversationIDsForPerson(Person person)
        throws DataStoreException
    {
        // Looks up PEOPLE rows by email or name, retrying with altered keys until some row
        // matches, then collects the RELATIONS source ids that point at any matching person.
        ArrayList conversationIDs = new ArrayList();

        boolean keepGoing = true;       
        int emailChecks = 0;
        int nameChecks = 0;
        String name = null;
        String email_address = person.getEmailAddress();
        // The email address is preferred; the name is only used on the first pass when there is no
        // email address.
        if (email_address == null) name = person.getName();

        // With neither key there is nothing to search on, so an empty list is returned before any
        // query.
        if (name == null && email_address == null) return conversationIDs;
        ArrayList matchingPeople = new ArrayList();
        
        // Each pass builds a fresh Person template holding a single key, runs one PEOPLE query,
        // and on no match picks the next key from the fallback chain below.
        while (keepGoing)
        {
            boolean badQuery = false;
            Person p = new Person();
            
            if (email_address != null)
            {
                // An empty email address marks the pass as bad, so no query runs and control goes
                // straight to the fallback chain.
                if (email_address.length() == 0)
                {
                    badQuery = true;
                }
                else
                {
                    // The address is lower-cased before matching, and the local copy is cleared so
                    // a later pass does not reuse it.
                    p.setEmailAddress(email_address.toLowerCase());
                    emailChecks++;
                    email_address = null;
                }
            }
            
            if (name != null)
            {
                // Surrounding whitespace is trimmed; a name that is blank after trimming also
                // marks the pass as bad.
                name = name.trim();
                if (name.length() == 0)
                {
                    badQuery = true;
                }
                else
                {
                    p.setName(name);
                    nameChecks++;
                }
            }
            
            if (!badQuery)
            {
                StringBuffer whereClause = new StringBuffer("");        
                constructWhereClause(p, whereClause);
                if (whereClause.length() == 0)
                {
                    // didn't give us much to search on!
                    ResourceBundle bundle = ResourceBundle.getBundle(
                       "com.obnetia.cantina.ExceptionResources",
                       Locale.getDefault());
                    DataStoreException qE = new DataStoreException(
                       bundle.getString("badActivePerson  pkg"),
                       "badActivePerson",
                       bundle.getString("badActivePerson"));
                    qE.setSeverity(SixDegreesException.kSeverity_Error);
                    throw qE;
                }
                ResultSet result = null;
                try
                {
                    result = mConnectionActor.executeQuery(
                        "select id from people where " +
                            whereClause.toString());
        
                    while (result.next())
                    {
                        // Matching person primary keys accumulate in one list across passes,
                        // though the loop stops as soon as the list is non-empty.
                        matchingPeople.add(new Integer(result.getInt("id")));
                    }
                }
                catch (SQLException sqlX)
                {
                    ResourceBundle bundle = ResourceBundle.getBundle(
                        "com.obnetia.cantina.ExceptionResources",
                        Locale.getDefault());
                    DataStoreException qE = new DataStoreException(
                        bundle.getString("badConversations3  pkg"),
                        "badConversations3",
                        bundle.getString("badConversations3"));
                    qE.setSeverity(SixDegreesException.kSeverity_Error);
                    qE.setSourceException(sqlX);
                    throw qE;
                }
            }

            // Any match ends the search; the fallback chain only runs when this pass found nobody.
            if (matchingPeople.size() > 0)
            {
                keepGoing = false;
            }
            else
            {
                // The fallback is chosen from the original name each time. Order: if no email pass
                // ran and the name contains "@", try it as an email address; else if no name pass
                // ran and the name is non-blank, try the trimmed name; else if exactly one name
                // pass ran, try a capitalised form; otherwise stop. The counters ensure each kind
                // of pass runs at most once.
                name = person.getName();
                
                if (emailChecks == 0 && name != null && name.indexOf("@") >= 0)
                {
                    // We may have received an e-mail address in the name field
                    keepGoing = true;
                    email_address = (name.trim());
                    name = null;
                }
                else if (nameChecks == 0 && name != null && name.trim().length() > 0)
                {
                    // We have a name, but it didn't match previous iteration
                    keepGoing = true;
                    name = name.trim();
                    email_address = null;
                }
                else if (nameChecks == 1)
                {
                    // Change name to CamelCase and try one more time
                    name = person.getName().trim();
                    int length = name.length();
                    if (length == 0)
                    {
                        yieldCPU();
                        return conversationIDs;
                    }
                    // Rebuilds the name in lower case with the first letter of each word
                    // upper-cased and runs of spaces collapsed to one. Example: "john  SMITH"
                    // becomes "John Smith". The buffer always lags one character behind:
                    // previous_char holds the pending character and is appended when the next one
                    // is read.
                    char[] nameChars = name.toLowerCase().toCharArray();
                    StringBuffer filterName = new StringBuffer();
                    boolean previousChar = false;
                    boolean capNext = false;
                    int nameIndex = 0;

                    // Index 0 is always a word start and the name was trimmed, so its first
                    // character is upper-cased without a check.
                    char previous_char = Character.toUpperCase(nameChars[0]);
                    for (nameIndex = 1; nameIndex < length; nameIndex++)
                    {
                        // previousChar is true after one or more spaces; the next non-space
                        // character closes the gap by appending the pending character and one
                        // space, then becomes the pending character, upper-cased.
                        if (nameChars[nameIndex] == ' ' || previousChar == true)
                        {
                            if (nameChars[nameIndex] != ' ' &&
                                nameChars[nameIndex] != '\t')
                            {
                                filterName.append(previous_char);
                                filterName.append(' ');
                                previous_char =
                                    Character.toUpperCase(nameChars[nameIndex]);
                                previousChar = false;
                            }
                            else
                            {
                                previousChar = true;
                            }
                        }
                        else
                        {
                            filterName.append(previous_char);
                            previous_char = nameChars[nameIndex];
                        }
                    }
                    // Flushes the last pending character, which the loop never appends.
                    filterName.append(previous_char);

                    // We should have a clean version of the name now
                    keepGoing = true;
                    name = filterName.toString();
                    // nameChecks is now 1, so the next pass makes it 2, and if that pass also
                    // fails none of the fallback branches apply and the loop ends.
                    email_address = null;
                }
                else
                {
                    // Nothin' left to search on
                    keepGoing = false;
                }
            }
        }
        
        yieldCPU();

        // If we have *zero* matching people, we can't possibly
        // have associated conversations!
        if (matchingPeople.size() == 0) return conversationIDs;
        
        ResultSet result = null;
        try
        {
            String sqlString;
            Iterator iter = matchingPeople.iterator();

            HashMap conversations = new HashMap();

            // One RELATIONS query per matching person; no relation-type filter is applied, so
            // every source id of a row targeting the person is taken.
            while (iter.hasNext())
            {
                Integer targetID = (Integer)iter.next();

                sqlString = "Select source_noun_id from relations where " +
                    "target_noun_id = " + targetID.intValue();

                result = mConnectionActor.executeQuery(sqlString);

                while (result.next())
                {
                    Integer id = new Integer(result.getInt("source_noun_id"));
                    // Keyed by id so a conversation linked to several matching people appears
                    // once; the output order follows HashMap iteration.
                    conversations.put(id, id);
                }
            }

            conversationIDs.addAll(conversations.values());

            yieldCPU();
        }
        catch (SQLException sqlX)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
                "com.obnetia.cantina.ExceptionResources",
                Locale.getDefault());
            DataStoreException qE = new DataStoreException(
                bundle.getString("badConversations3  pkg"),
                "badConversations3",
                bundle.getString("badConversations3"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            qE.setSourceException(sqlX);
            throw qE;
        }
        finally
        {
            try
            {
                if (result != null) result.close();
            }
            catch (SQLException sqlX)
            {
                ResourceBundle bundle = ResourceBundle.getBundle(
                    "com.obnetia.cantina.ExceptionResources",
                    Locale.getDefault());
                DataStoreException qE = new DataStoreException(
                    bundle.getString("badClose3  pkg"),
                    "badClose3",
                    bundle.getString("badClose3"));
                qE.setSeverity(SixDegreesException.kSeverity_Error);
                qE.setSourceException(sqlX);
                throw qE;
            }
            result = null;
        }

        return conversationIDs;
    }

    /**
     * Note: closes result set when done.  If you're still using,
     * then copy or save the needed data before calling.
     */
    int getDBID(String noun_id, String nounClass) 
        throws SQLException, DataStoreException
    {
        // Resolves a public noun id to the table's integer primary key, choosing the table by
        // comparing nounClass with the class names. Conversations and documents are matched on
        // NAME, the other types on URL_ID, and the id is bound as a statement parameter rather
        // than spliced into the SQL text.
        PreparedStatement ps;
        ResultSet result = null;

        yieldCPU();

        try
        {
            String query = null;
            int id = -1;

            // The comparisons run in a fixed order, and each lazily resolves its Class field only
            // when reached.
            if (nounClass.equals((conversationClass == null
                ? (conversationClass = classForName(
                   "com.obnetia.sixdegrees.nouns.Conversation")) :
                conversationClass).getName()))
            {
                query = "select ID from Conversations where name = ? ";
                ps = mConnectionActor.prepareStatement(query);
                ps.setString(1, noun_id);
                result = ps.executeQuery();
                // Only the first matching row is read; a row that is not found raises a
                // DataStoreException carrying the id as its "id" parameter.
                if (result.next()) id = result.getInt("ID");
                else
                {
                    ResourceBundle bundle = ResourceBundle.getBundle(
                       "com.obnetia.cantina.ExceptionResources",
                       Locale.getDefault());
                    DataStoreException qE = new DataStoreException(
                       bundle.getString("noNoun  pkg"),
                       "noNoun",
                       bundle.getString("noNoun"));
                    qE.setSeverity(SixDegreesException.kSeverity_Error);
                    Hashtable params = new Hashtable();
                    params.put("id", noun_id);
                    qE.setParamList(params);
                    throw qE;
                }
            }
            else if (nounClass.equals((personClass == null
                ? (personClass = classForName(
                    "com.obnetia.sixdegrees.nouns.Person")) : personClass).getName()))
            {
                query = "select ID from People where URL_ID = ? ";
                ps = mConnectionActor.prepareStatement(query);
                ps.setString(1, noun_id);
                result = ps.executeQuery();
                if (result.next()) id = result.getInt("ID");
                else
                {
                    ResourceBundle bundle = ResourceBundle.getBundle(
                       "com.obnetia.cantina.ExceptionResources",
                       Locale.getDefault());
                    DataStoreException qE = new DataStoreException(
                       bundle.getString("noNoun  pkg"),
                       "noNoun",
                       bundle.getString("noNoun"));
                    qE.setSeverity(SixDegreesException.kSeverity_Error);
                    Hashtable params = new Hashtable();
                    params.put("id", noun_id);
                    qE.setParamList(params);
                    throw qE;
                }
            }
            else if (nounClass.equals((fileInstanceClass == null
                ? (fileInstanceClass = classForName(
                    "com.obnetia.sixdegrees.nouns.FileInstance")) :
                    fileInstanceClass).getName()))
            {
                query = "select ID from FileInstances where URL_ID = ? ";
                ps = mConnectionActor.prepareStatement(query);
                ps.setString(1, noun_id);
                result = ps.executeQuery();
                if (result.next()) id = result.getInt("ID");
                else
                {
                    ResourceBundle bundle = ResourceBundle.getBundle(
                       "com.obnetia.cantina.ExceptionResources",
                       Locale.getDefault());
                    DataStoreException qE = new DataStoreException(
                       bundle.getString("noNoun2  pkg"),
                       "noNoun2",
                       bundle.getString("noNoun2"));
                    qE.setSeverity(SixDegreesException.kSeverity_Error);
                    Hashtable params = new Hashtable();
                    params.put("id", noun_id);
                    qE.setParamList(params);
                    throw qE;
                }
            }
            else if (nounClass.equals((mailMessageClass == null
                ? (mailMessageClass = classForName(
                    "com.obnetia.sixdegrees.nouns.MailMessage")) :
                    mailMessageClass).getName()))
            {
                query = "select ID from MailMessages where URL_ID = ? ";
                ps = mConnectionActor.prepareStatement(query);
                ps.setString(1, noun_id);
                result = ps.executeQuery();
                if (result.next()) id = result.getInt("ID");
                else
                {
                    ResourceBundle bundle = ResourceBundle.getBundle(
                       "com.obnetia.cantina.ExceptionResources",
                       Locale.getDefault());
                    DataStoreException qE = new DataStoreException(
                       bundle.getString("noNoun3  pkg"),
                       "noNoun3",
                       bundle.getString("noNoun3"));
                    qE.setSeverity(SixDegreesException.kSeverity_Error);
                    Hashtable params = new Hashtable();
                    params.put("id", noun_id);
                    qE.setParamList(params);
                    throw qE;
                }
            }
            else if (nounClass.equals((sdDocumentClass == null
                ? (sdDocumentClass = classForName(
                    "com.obnetia.sixdegrees.nouns.SD_Document")) :
                    sdDocumentClass).getName()))
            {
                query = "select ID from Documents where name = ? ";
                ps = mConnectionActor.prepareStatement(query);
                ps.setString(1, noun_id);
                result = ps.executeQuery();
                // For documents a missing row raises nothing, and the method returns -1; callers
                // binding that value get a query that finds no rows.
                if (result.next()) id = result.getInt("ID");
            }
            else if (nounClass.equals((mailFolderClass == null
                ? (mailFolderClass = classForName(
                    "com.obnetia.sixdegrees.nouns.MailFolder")) :
                    mailFolderClass).getName()))
            {
                query = "select ID from mailfolders where URL_ID = ? ";
                ps = mConnectionActor.prepareStatement(query);
                ps.setString(1, noun_id);
                result = ps.executeQuery();
                if (result.next()) id = result.getInt("ID");
                else
                {
                    ResourceBundle bundle = ResourceBundle.getBundle(
                       "com.obnetia.cantina.ExceptionResources",
                       Locale.getDefault());
                    DataStoreException qE = new DataStoreException(
                       bundle.getString("noNoun4  pkg"),
                       "noNoun4",
                       bundle.getString("noNoun4"));
                    qE.setSeverity(SixDegreesException.kSeverity_Error);
                    Hashtable params = new Hashtable();
                    params.put("id", noun_id);
                    qE.setParamList(params);
                    throw qE;
                }
            }
            else
            {
                // Any class name not listed above is rejected with the id attached.
                ResourceBundle bundle = ResourceBundle.getBundle(
                   "com.obnetia.cantina.ExceptionResources",
                   Locale.getDefault());
                DataStoreException qE = new DataStoreException(
                   bundle.getString("noNoun5  pkg"),
                   "noNoun5",
                   bundle.getString("noNoun5"));
                qE.setSeverity(SixDegreesException.kSeverity_Error);
                Hashtable params = new Hashtable();
                params.put("id", noun_id);
                qE.setParamList(params);
                throw qE;
            }
            return id;
        }
        finally
        {
            // The result set is closed even when an exception is leaving the method, and a close
            // failure is only logged, so the id or the original exception still reaches the
            // caller.
            try {if (result != null) result.close();} catch (SQLException sqlX)
            {
                mLog.warn("Exception during cleanup", sqlX);
            }
            result = null;
        }
    }

    /**
     * Given a document noun, get a list of related files and people!
     *
     * @param documents A group of documents in a given conversation
     * that are associated with similar names.
     *
     * @param forFile Document to find associated files for.
     *
     * @return List of files related to the documents.  Note: People
     * could be returned at some point.
     *
     * @throws DataStoreException Data store problems or improper use
     * of the interface (something which should not be fatal).
     */
    GetPeopleFilesResult getFilesForDocument(
            Collection documents, BaseNoun forFile)
        throws DataStoreException
    {
    	// An empty collection returns an empty result with no queries.
    	if (documents.isEmpty())
    	{
    		return new GetPeopleFilesResult();
    	}

        ResultSet result = null;
        ArrayList fileList = new ArrayList();
        HashMap files = new HashMap();;

        try
        {
	        // The numeric relation types for revision, rendition and instance are looked up once,
	        // before the loops that compare every row against them.
	        int rcID = mRelationLookup.getClassIDFromName(
	            (hasRevisionClass == null
	             ? (hasRevisionClass = classForName(
	                     "com.obnetia.sixdegrees.relations.HasRevision")) :
	                 hasRevisionClass).getName());
	        int rdID = mRelationLookup.getClassIDFromName(
	            (hasRenditionClass == null
	             ? (hasRenditionClass = classForName(
	                     "com.obnetia.sixdegrees.relations.HasRendition")) :
	                 hasRenditionClass).getName());
	        int iID = mRelationLookup.getClassIDFromName(
	            (hasInstanceClass == null
	                ? (hasInstanceClass = classForName(
	                        "com.obnetia.sixdegrees.relations.HasInstance")) :
	                    hasInstanceClass).getName());

	        // Maps each DOCRELATIONS target id to its relation type. If the same target appears
	        // with different types under several documents, the row read last decides its label.
	        HashMap childrenDocuments = new HashMap();
	        Iterator ids = documents.iterator();

	        String sqlString = "select distinct target_noun_id, relation_type " +
	        	"from docrelations where source_noun_id = ";

	        while (ids.hasNext())
	        {
	            Integer docID = (Integer)ids.next();
	            // One DOCRELATIONS query per document id; the ids must be Integers, since each is
	            // cast when read.
	            result = mConnectionActor.executeQuery(
	                sqlString + docID.intValue());
	    
	            while (result.next())
	            {
	                childrenDocuments.put(
	                    new Integer(result.getInt("target_noun_id")),
	                    new Integer(result.getInt("relation_type")));
	                    
	            }
	        }

	        sqlString = "select * from fileInstances where id = ";
	        ids = childrenDocuments.keySet().iterator();
	        result = null;
	        // The active file's URL id, compared against every loaded file to find it among the
	        // children.
	        String activeFileID = forFile.getID();
	        // Label given to files linked by an instance relation; it defaults to Similar Name and
	        // changes to Revision or Rendition when the active file itself is found under one of
	        // those relations.
	        String parentsRelation = "Similar Name";
	        int relationType = -1;
	        
	        yieldCPU();
	
	        while (ids.hasNext())
	        {
	        	FileInstance file;
	            Integer id = (Integer)ids.next();
	
	            String fileQuery = sqlString + id.intValue();
	
	            result = mConnectionActor.executeQuery(fileQuery);

	            yieldCPU();

	            while (result.next())
	            {
	                file = fileFromRow(result);
	                // The label is looked up by primary key in the map built above, so every file
	                // loaded here has an entry.
	                relationType = ((Integer)childrenDocuments.get(id)).intValue();
	
	                // The active file receives only the Active File label and sets the label for
	                // instance files. Files read earlier in the HashMap order keep the label that
	                // was current when they were processed, so the result can depend on iteration
	                // order.
	                if (activeFileID != null && activeFileID.equals(file.getID()))
	                {
	                    file.addRelation("Active File");
	                    if (relationType == rcID)
	                    {
	                        parentsRelation = "Revision";
	                    }
	                    else if (relationType == rdID)
	                    {
	                        parentsRelation = "Rendition";
	                    }
	                }
	                else {
	                    if (relationType == rcID)
	                    {
	                        file.addRelation("Revision");
	                    }
	                    else if (relationType == rdID)
	                    {
	                        file.addRelation("Rendition");
	                    }
	                    else if (relationType == iID)
	                    {
	                        file.addRelation(parentsRelation);
	                    }
	                    else
	                    {
	                        file.addRelation("Unknown Relation");
	                    }
	                }
	                
	                // Keyed by URL id, so a file reached twice keeps the FileInstance built last.
	                files.put(file.getID(), file);
	            }
	        }
	        fileList.addAll(files.values());
        }
        catch (SQLException sqlX)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
               "com.obnetia.cantina.ExceptionResources",
               Locale.getDefault());
            DataStoreException qE = new DataStoreException(
               bundle.getString("cannotGetFiles  pkg"),
               "cannotGetFiles",
               bundle.getString("cannotGetFiles"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            qE.setSourceException(sqlX);
            throw qE;
        }
        
        // Only files are merged; the person list passed to merge is null.
        GetPeopleFilesResult result2 = new GetPeopleFilesResult();
        result2.merge(fileList, null);
        return result2;
    }

    /**
     * Returns a list of messages associated with a conversation.
     *
     * @param conversation Conversation whose messages need to be found.
     *
     * @return List of messages in the conversation.
     */
    ArrayList getMessagesForConversation(Conversation conversation)
        throws DataStoreException
    {
    	// Keyed by message URL id, so duplicate rows collapse and the returned list follows
    	// HashMap order rather than database order.
    	HashMap message = new HashMap();
        String query = null;
        ResultSet result = null;

    	try
    	{
	        query = null;
	        result = null;
	
	        query = "select * from mailmessages where conversation_id = ? ";
	
	        PreparedStatement stmt = mConnectionActor.prepareStatement(query);
	        // The conversation id must be the numeric text set by conversationFromRow; anything
	        // else makes parseInt throw a NumberFormatException, which is not caught here.
	        stmt.setInt(1, Integer.parseInt(conversation.getID()));
	        result = stmt.executeQuery();
	
	        while (result.next())
	        {
	            // messageFromRow runs its own MESSAGE_TEXT query for each row while this result
	            // set is still open.
	            MailMessage m = messageFromRow(result);	            
	            message.put(m.getID(), m);
	        }
    	}
        catch (SQLException sqlX)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
               "com.obnetia.cantina.ExceptionResources",
               Locale.getDefault());
            DataStoreException qE = new DataStoreException(
               bundle.getString("badConversations4  pkg"),
               "badConversations4",
               bundle.getString("badConversations4"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            qE.setSourceException(sqlX);
            throw qE;
        }
        finally
        {
            try
            {
            	if (result != null) result.close();
            }
            catch (SQLException sqlX)
            {
                ResourceBundle bundle = ResourceBundle.getBundle(
                   "com.obnetia.cantina.ExceptionResources",
                   Locale.getDefault());
                DataStoreException qE = new DataStoreException(
                   bundle.getString("badClose4  pkg"),
                   "badClose4",
                   bundle.getString("badClose4"));
                qE.setSeverity(SixDegreesException.kSeverity_Error);
                qE.setSourceException(sqlX);
                throw qE;
            }
            result = null;
            query = null;
        }

        ArrayList messages = new ArrayList();
        messages.addAll(message.values());
        return messages;
    }

    /**
     * Returns a list of messages associated with conversations.
     *
     * @param conversations Conversations that need to be found.
     *
     * @param maxMessages Tuning parameter.  Will attempt to return
     * all messages for all conversations, but will stop looking
     * once a certain number have been found.  This insures worst
     * case behavior while trying to find many, many messages to
     * list to the user.
     *
     * @return List of messages that match the conversations.
     */
    GetMessagesResult getMessagesForConversations(List conversations, int maxMessages)
        throws DataStoreException
    {
    	// Collects whole conversations until the running message count passes the limit, then
    	// reports which conversations were used and which were not.
    	ArrayList messages = new ArrayList();
    	HashMap message = new HashMap();
        StringBuffer query = null;

    	// An empty list returns null, not an empty result, so callers must check for null.
    	if (conversations.isEmpty()) return null;
        ResultSet result = null;
        Iterator iter = conversations.iterator();
        Conversation conv = null;
        int count = 0;
        int msgCount = 0;
        ArrayList msgs = null;
        int roomLeft = maxMessages;
        
        query = null;
        result = null;

    	try
    	{
	        while (iter.hasNext())
	        {
	            conv = (Conversation)iter.next();
				// Each conversation costs one query for its messages plus one body-text query per
				// message.
				msgs = getMessagesForConversation(conv);
				msgCount += msgs.size();
				count++;
				messages.addAll(msgs);
	            yieldCPU();
	            
	            // The check comes after the whole conversation has been added, so the total can
	            // exceed the limit by up to one conversation. Example: limit 10 and conversations
	            // of 6, 6 and 3 messages: after the first the count is 6, after the second 12,
	            // which exceeds 10, so the loop stops with 12 messages, two used conversations and
	            // one unused. Reaching exactly the limit does not stop the loop.
	            if (msgCount > roomLeft) break;
	        }
    	}
    	finally
    	{
            result = null;
            query = null;
    	}

        GetMessagesResult getMessagesResult = new GetMessagesResult();
        // subList returns views backed by the caller's list rather than copies, so later changes
        // to that list show through in the result.
        getMessagesResult.mUsedConversations = conversations.subList(
                0, count);
        // The unused part is only set when some conversations were skipped; otherwise that field
        // keeps whatever GetMessagesResult initialises it to.
        if (count < conversations.size())
        {
        	getMessagesResult.mUnusedConversations = conversations.subList(
        	        count, conversations.size());
        }
    	getMessagesResult.mMessageList = messages;
        return getMessagesResult;
    }

    /**
     * Given a database id get an application specific noun.
     * 
     * @param nounDBID Id of the noun in the datastore.
     * 
     * @param nounType Type of the noun in the datastore.
     * 
     * @return The application object.
     */
    BaseNoun getNoun(int nounDBID, String nounType)
            throws SQLException, DataStoreException
    {
        ResultSet result = null;
        StringBuffer qBuf = null;
        String query = null;
        BaseNoun bNoun = null;
        
        // nounType is a table name, as returned by the noun lookup's getTableFromID, and is
        // spliced into the SQL text along with the numeric id.
        qBuf = new StringBuffer();
        qBuf.append("select * from ");
        qBuf.append(nounType);
        qBuf.append(" where ID = ");
        qBuf.append(nounDBID);
        query = qBuf.toString();

        yieldCPU();

        result = mConnectionActor.executeQuery(query);

        // No row leaves bNoun null, so a missing id returns null without an exception.
        if (result.next())
        {
            // The mapper is chosen by comparing nounType with upper-case table names, so the case
            // must match exactly.
            if ("MAILFOLDERS".equals(nounType))
            {
                bNoun = mailFolderFromRow(result);
            }
            else if ("PEOPLE".equals(nounType))
            {
                bNoun = personFromRow(result);
            }
            else if ("FILEINSTANCES".equals(nounType))
            {
                bNoun = fileFromRow(result);
            }
            else if ("MAILMESSAGES".equals(nounType))
            {
                bNoun = messageFromRow(result);
            }
            else if ("CONVERSATIONS".equals(nounType))
            {
                bNoun = conversationFromRow(result);
            }
            else if ("DOCUMENTS".equals(nounType))
            {
                // Documents get only their NAME as id; no other columns are read.
                bNoun = new SD_Document();
                bNoun.setID(result.getString("NAME"));
            }
            else
            {
                // Unknown table
                ResourceBundle bundle = ResourceBundle.getBundle(
                   "com.obnetia.cantina.ExceptionResources",
                   Locale.getDefault());
                DataStoreException qE = new DataStoreException(
                   bundle.getString("unknownTable  pkg"),
                   "unknownTable",
                   bundle.getString("unknownTable"));
                qE.setSeverity(SixDegreesException.kSeverity_Error);
                Hashtable params = new Hashtable();
                params.put("table", nounType);
                qE.setParamList(params);
                throw qE;
            }
        }
        
        return bNoun;
    }

    /**
     * Returns the files and people related to a conversation.
     */
    GetPeopleFilesResult getPeopleFilesForConversation(Conversation conversation)
            throws DataStoreException
    {
        // Reads the conversation's RELATIONS rows, keeping document targets and person targets and
        // ignoring other types, then follows DOCRELATIONS from each document to its files, and
        // finally loads each person and file by primary key with one query apiece.
        ArrayList people = null;
        ArrayList files = null;

        // sql statements for the query
        String getRelationInfo =
            "select distinct target_noun_id, target_noun_type from relations " +
            "where source_noun_id = ? ";

        String getDocumentInfo =
            "select distinct target_noun_id, relation_type from docrelations " +
                "where source_noun_id = ? ";

        people = null;
        files = null;

        // The numeric noun types for documents and people classify the target rows of the first
        // query.
        int sd_doc = mNounLookup.getIDFromClassName(
            (sdDocumentClass == null
                ? (sdDocumentClass = classForName(
                    "com.obnetia.sixdegrees.nouns.SD_Document")) :
                sdDocumentClass).getName());
        int pIDNum = mNounLookup.getIDFromClassName(
            (personClass == null
             ? (personClass = classForName(
                    "com.obnetia.sixdegrees.nouns.Person")) :
                 personClass).getName());

        int rcID = mRelationLookup.getClassIDFromName(
            (hasRevisionClass == null
             ? (hasRevisionClass = classForName(
                     "com.obnetia.sixdegrees.relations.HasRevision")) :
                 hasRevisionClass).getName());
        int rdID = mRelationLookup.getClassIDFromName(
            (hasRenditionClass == null
             ? (hasRenditionClass = classForName(
                     "com.obnetia.sixdegrees.relations.HasRendition")) :
                 hasRenditionClass).getName());
        int iID = mRelationLookup.getClassIDFromName(
            (hasInstanceClass == null
                ? (hasInstanceClass = classForName(
                        "com.obnetia.sixdegrees.relations.HasInstance")) :
                    hasInstanceClass).getName());

        HashMap peopleAsHashMap = new HashMap();
        HashMap filesAsHashMap = new HashMap();
        HashMap tempPeople = new HashMap();
        HashMap tempFiles = new HashMap();
        HashMap documentList = new HashMap();

        ResultSet result = null;

        try
        {
            PreparedStatement stmt =
                mConnectionActor.prepareStatement(getRelationInfo);
            // The conversation id must be the numeric text produced by conversationFromRow.
            stmt.setInt(1, Integer.parseInt(conversation.getID()));
            result = stmt.executeQuery();

            int targetID;
            int targetType;
            Integer id;

            while (result.next())
            {
                targetID = result.getInt("target_noun_id");
                targetType = result.getInt("target_noun_type");

                if (targetType == sd_doc)
                {
                    id = new Integer(targetID);
                    documentList.put(id, id);
                }
                else if (targetType == pIDNum)
                {
                    id = new Integer(targetID);
                    tempPeople.put(id, id);
                }
            }

            yieldCPU();

            Iterator iter = documentList.values().iterator();
            PreparedStatement stmt2 =
                mConnectionActor.prepareStatement(getDocumentInfo);
            int relationType;
            while (iter.hasNext())
            {
                stmt2.setInt(1, ((Integer) iter.next()).intValue());
                result = stmt2.executeQuery();
                while (result.next())
                {
                    id = new Integer(result.getInt("target_noun_id"));
                    relationType = result.getInt("relation_type");
                    // Maps file id to relation type; if a file is linked from several documents,
                    // the row read last decides its type.
                    tempFiles.put(id, new Integer(relationType));
                }
            }
            // The earlier result sets are replaced without a close in this method, and only the
            // last one assigned is closed in the finally block.
            result = null;
            documentList = null;

            yieldCPU();

            Collection peopleIdentifiers = tempPeople.values();
            Collection fileIdentifiers = tempFiles.keySet();
            tempPeople = null;

            String buildPeopleQuery = "select * from people where id = ";
            iter = peopleIdentifiers.iterator();
            while (iter.hasNext())
            {
                String query = (buildPeopleQuery +
                    ((Integer) iter.next()).intValue());
                result = mConnectionActor.executeQuery(query);
                while (result.next())
                {
                    Person p = personFromRow(result);
                    // Persons are keyed by URL id, so each person appears once in the result.
                    peopleAsHashMap.put(p.getID(), p);
                }
            }
            peopleIdentifiers = null;

            yieldCPU();

            iter = fileIdentifiers.iterator();
            String buildFilesQuery = "select * from fileInstances where id = ";
            String query = "";
            Integer fileID = null;
            String activeFileID = null;
            while (iter.hasNext())
            {
                fileID = (Integer) iter.next();
                query = buildFilesQuery + fileID.intValue();
                result = mConnectionActor.executeQuery(query);
                relationType =
                    ((Integer) tempFiles.get(fileID)).intValue();

                while (result.next())
                {
                    FileInstance fi = fileFromRow(result);

                    if (relationType == rcID)
                    {
                        fi.addRelation("Revision");
                    }
                    else if (relationType == rdID)
                    {
                        fi.addRelation("Rendition");
                    }
                    else if (relationType == iID)
                    {
                        // HasInstance
                        activeFileID = fi.getID();
                        if (activeFileID.toLowerCase().
                            startsWith("file://") == false)
                        {
                            fi.addRelation("Attachment");
                        }
                        else
                        {
                            fi.addRelation("Similar Name");
                        }
                    }
                    else
                    {
                        fi.addRelation("Unknown Relation");
                    }

                    // Keyed by URL id, so a file reached through several documents appears once
                    // with the label of its last load.
                    filesAsHashMap.put(fi.getID(), fi);
                }
            }

            fileIdentifiers = null;

            yieldCPU();

            int numOfFiles = filesAsHashMap.size();
            int numOfPeople = peopleAsHashMap.size();

            getRelationInfo = null;
            getDocumentInfo = null;
        }
        catch (SQLException sqlX )
        {
            // SQL failures here are wrapped in a plain DataStoreException with the SQL exception
            // as its cause, without a resource-bundle message.
            throw new DataStoreException(
                "Error happend while geting files and people for " +
                    "given conversation_id.", sqlX);
        }
        finally
        {
            try
            {
                if (result != null) result.close();
            }
            catch (SQLException sqlE)
            {
                mLog.warn("Cannot close SQL Statement", sqlE);
            }
        }

        GetPeopleFilesResult result2 = new GetPeopleFilesResult();
        result2.merge(filesAsHashMap.values(), peopleAsHashMap.values());
        return result2;
    }

    /**
     * Returns files and people for designated conversations.
     *
     * @param conversations A list of conversations that need
     * corrisponding files and people.
     *
     * @param noun Not used...
     *
     * @returns Temporary storage place for people and files
     * on a conversation.
     *
     * @throws DataStoreException Data store or sixdegrees problem.
     */
    GetPeopleFilesResult getPeopleFilesForConversations(List conversations, BaseNoun noun)
        throws DataStoreException
    {
        // Each conversation is processed with its own set of queries and merged into one result;
        // the order of merging follows the list order.
        Iterator iter = conversations.iterator();
        GetPeopleFilesResult people_files = new GetPeopleFilesResult();
        while (iter.hasNext())
        {
            Conversation conv = (Conversation)iter.next();
            GetPeopleFilesResult response = getPeopleFilesForConversation(conv);
            people_files.merge(response.mFileList, response.mPersonList);
        }
        return people_files;
    }

    /**
     * Fills up the passed in name cache with the contents of
     * the name cache in the DBMS.
     *
     * @param nameCache Cache that persists between the queries.
     *
     * @throws DataStoreException of jdbc problems or model
     * API problems.
     */
    void loadPersonNameCache(HashMap nameCache)
        throws DataStoreException
    {
        // Adds a URL_ID to NAME entry for every PEOPLE row to the caller's map. The map is not
        // cleared first, so existing entries are kept unless a row has the same URL id, in which
        // case the stored name replaces them.
        ResultSet result = null;
        StringBuffer qBuf = null;
        String query = null;

        qBuf = new StringBuffer();
        qBuf.append("select URL_ID, NAME from PEOPLE ");
        query = qBuf.toString();

        try
        {
            result = mConnectionActor.executeQuery(query);

            while (result.next())
            {
                nameCache.put(result.getString("URL_ID"),
                    result.getString("NAME"));
            }
        }
        catch (SQLException sqlX)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
                "com.obnetia.cantina.ExceptionResources",
                Locale.getDefault());
            DataStoreException qE = new DataStoreException(
                bundle.getString("badPersonNameLookup  pkg"),
                "badPersonNameLookup",
                bundle.getString("badPersonNameLookup"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            throw qE;
        }
        finally
        {
            try {if (result != null) result.close();} catch (SQLException exc)
            {
                mLog.warn("Problem cleaning up", exc);
            }
        }
    }

    /**
     * Pull the data for a folder from a result set and load
     * it into a MailFolder Object.
     *
     * @param result Result set from a query.
     *
     * @throws SQLException Any problem accessing the data.
     * @throws DataStoreException Any problem caused by the misaligned data.
     */
    private MailFolder mailFolderFromRow(ResultSet result)
        throws SQLException, DataStoreException
    {
        // Maps one MAILFOLDERS row; unlike the other mappers it sets no DBID property.
        MailFolder folder = new MailFolder();


        folder.setID(result.getString("URL_ID"));
        folder.setName(result.getString("NAME"));
        folder.setPath(result.getString("PATH"));
        folder.setExpires(result.getTimestamp("EXPIRES"));

        if (mSmokeLog.isInfoEnabled())
        {
            mSmokeLog.info("mailFolderFromRow: folder=" + folder.toString());
        }

        return folder;
    }

    /**
     * Pull the data for a message from a result set and load
     * it into a MailMessage object.  Items are pulled in in the
     * lowest order that they appear in the result set.
     *
     * @param result Result set from a query.
     *
     * @throws SQLException Any problem accessing the data.
     * @throws DataStoreException Problem with the container id in
     * the data.
     */
    private MailMessage messageFromRow(ResultSet result)
        throws SQLException, DataStoreException
    {
        MailMessage msg = new MailMessage();

        // The primary key is read first because it keys the separate MESSAGE_TEXT lookup below.
        int dbid = result.getInt("ID");
        msg.setName(result.getString("NAME"));
        msg.setID(result.getString("URL_ID"));
        msg.setDate(result.getTimestamp("DATE"));
        msg.setTopic(result.getString("TOPIC"));
        msg.setSubject(result.getString("SUBJECT"));
        // CONTAINER_ID is read with getInt, so a NULL becomes 0 before the lookup translates it
        // back into a container-id string.
        msg.setContainerID(mMsgStoreLookup.getContainerIDFromID(
            new Integer(result.getInt("CONTAINER_ID"))));
        // BEENREAD is read as an integer flag
        msg.setBeenRead(result.getInt("BEENREAD") == 1);
        msg.setSender(result.getString("SENDER"));
        msg.setDigest(result.getString("DIGEST"));
        long size = result.getLong("SIZE");
        // wasNull distinguishes a NULL SIZE from a real 0, leaving the size unset for NULL.
        if (!result.wasNull())
        {
            msg.setSize(new Long(size));
        }
        msg.setExpires(result.getTimestamp("EXPIRES"));
        msg.setStatus(result.getString("STATUS"));
        // ID property only for persistence layer use.
        msg.setProperty("DBID", new Integer(result.getInt("ID")));

        // The body text lives in a separate table and costs one extra query per message; only the
        // first row is used and its second column is taken as the text.
        ResultSet result2 = mConnectionActor.executeQuery(
            "select * from MESSAGE_TEXT where MESSAGE_ID = " + dbid);

        if (result2.next())
        {
            msg.setBodyText(result2.getString(2));
            result2.close();
        }
        else msg.setBodyText("(No Text)");
        result2.close();
        result2 = null;

        if (mSmokeLog.isInfoEnabled())
        {
            mSmokeLog.info("messageFromRow: msg=" + msg.toString());
        }

        return msg;
    }

    /**
     * Pull the data for a Person from a result set and load
     * it into a PersonObject.  Items are pulled in in the
     * lowest order that they appear in the result set.
     *
     * @param result Result set from a query.
     *
     * @throws SQLException Any problem accessing the data.
     * @throws DataStoreException Any problem caused by the misaligned data.
     */

    private Person personFromRow(ResultSet result)
        throws SQLException, DataStoreException
    {
        Person p = new Person();


        // The public id is the URL_ID, while the integer key is only kept in the DBID property
        // below.
        p.setID(result.getString("URL_ID"));
        p.setName(result.getString("NAME"));
        p.setEmailAddress(result.getString("EMAIL"));
        p.setExpires(result.getTimestamp("EXPIRES"));
        // Note: this is only for internal use.  The ID form with which we use
        // to identify Person Objects is now the DBMS independent URL form
        // in the URL_ID column.
        p.setProperty("DBID", new Integer(result.getInt("ID")));

        if (mSmokeLog.isInfoEnabled())
        {
            mSmokeLog.info("personFromRow: pers=" + p.toString());
        }

        return p;
    }

    /**
     * Returns all the file names in the fileinstances table.
     *
     * @param event GetFileNames helper class for making this call.
     *
     * @throws DataStoreException Table empty, no column or data
     * store problem.
     */
    void processEvent(GetFileNames event)
        throws DataStoreException
    {
        // Puts a URL_ID to NAME entry for every FILEINSTANCES row into the event's output map; the
        // time taken is logged in the finally block, so it is recorded even when the query fails.
        ResultSet result = null;
        StringBuffer qBuf = null;
        String query = null;
        final long startTime = System.currentTimeMillis();
        
        qBuf = new StringBuffer();
        qBuf.append("select URL_ID, NAME from FILEINSTANCES");
        query = qBuf.toString();

        try
        {
            result = mConnectionActor.executeQuery(query);

            while (result.next())
            {
            	String urlID = result.getString("URL_ID");
            	String name = result.getString("NAME");
            	// Rows with the same URL id overwrite one another in the output map.
            	event.mOutFiles.put(urlID, name);
            }
            yieldCPU();
        }
        catch (SQLException sqlX)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
               "com.obnetia.cantina.ExceptionResources",
               Locale.getDefault());
            DataStoreException qE = new DataStoreException(
               bundle.getString("cannotGetFileName  pkg"),
               "cannotGetFileName",
               bundle.getString("cannotGetFileName"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            throw qE;
        }
        finally
        {
            try
            {
            	if (result != null) result.close();
            }
            catch (SQLException sqlX)
            {
                mLog.warn("Problem cleaning up", sqlX);
            }
            final long endTime = System.currentTimeMillis();
            mTiming.info("Get File Names: " + (endTime - startTime) + " ms.");
        }
    }

    /**
     * Counts the number of messages in a container.
     *
     * @param event GetMsgCountOnContainer
     *
     * @throws DataStoreException Data store problems.
     */

    void processEvent(GetMsgCountOnContainerID event)
        throws DataStoreException
    {
        String containerID;
        
        // A null container id returns without touching the event's count.
        containerID = event.getContainerId();
        if (containerID == null) return;

        Integer id = mMsgStoreLookup.getIDFromContainerID(containerID);
        // A container the lookup does not know has no rows to count, so the count is set to 0
        // without a query.
        if (id == null)
        {
            event.setCount(0L);
            return;
        }

        String whereClause = "where CONTAINER_ID = " + id.intValue();

        // Counting messages takes some additional time, make sure we
        // are a good multithreaded citizen.
        yieldCPU();

        // The count runs on the table mapped to MailMessage, restricted by the where clause built
        // above.
        event.setCount(countNouns(mailMessageClass == null
                ? (mailMessageClass = classForName("com.obnetia.sixdegrees." +
                                                   "nouns.MailMessage"))
                : mailMessageClass, whereClause));
    }

    /**
     * Collects the URLs of the messages in a container.
     *
     * @param event GetMsgUrlsOnContainer
     *
     * @throws DataStoreException Data store problems.
     */
    void processEvent(GetMsgUrlsOnContainerID event)
        throws DataStoreException
    {
        String query = null;
        String containerID;
        
        containerID = event.getContainerId();
        Collection msgUrls = event.getMsgUrls();
        // A null container id returns without adding anything to the collection.
        if (containerID == null) return;

        Integer id = mMsgStoreLookup.getIDFromContainerID(containerID);
        // An unknown container is reported by logging a DataStoreException that is built but not
        // thrown; the method returns with the collection unchanged.
        if (id == null)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
                "com.obnetia.cantina.ExceptionResources",
                Locale.getDefault());
            DataStoreException qE = new DataStoreException(
                bundle.getString("messageContainerNotFound  pkg"),
                "messageContainerNotFound",
                bundle.getString("messageContainerNotFound"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            Hashtable params = new Hashtable();
            params.put("id", containerID);
            qE.setParamList(params);
            qE.logException("Container ID not found in cache");
            return;
        }
        
        // The integer container id is spliced into the SQL text as a number.
        query = "select URL_ID from MailMessages where CONTAINER_ID = " +
                id.intValue();

        yieldCPU();

        ResultSet result = null;
        try
        {
            result = mConnectionActor.executeQuery(query);
            query = null;

            while (result.next())
            {
            	// URLs are appended to the collection the event supplies, keeping whatever it
            	// already holds.
            	msgUrls.add(result.getString(1));
            }
        }
        catch (SQLException sqlX)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
                "com.obnetia.cantina.ExceptionResources",
                Locale.getDefault());
            DataStoreException qE = new DataStoreException(
                bundle.getString("sqlError  pkg"),
                "sqlError",
                bundle.getString("sqlError"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            qE.setSourceException(sqlX);
            throw qE;
        }
    }

   /**
     * Given a ID returned from an "inventory" call or the datastore-assigned
     * ID returned with a search, return a copy of the item.
     *
     * @param event GetNoun helper class for this call.
     *
     * @throws SixDegreesException Bad result set processing or id not
     * in datastore
     * @throws DataStoreException
     */
    void processEvent(GetNoun event)
        throws DataStoreException
    {
        // Looks up one noun by its URL id in the table for its class; only FileInstance,
        // MailMessage, Person and MailFolder are supported.
        ResultSet result = null;
        StringBuffer qBuf = null;
        String query = null;
        BaseNoun bNoun = null;
        
        String inNounID = event.mInNounID;
        String inNounType = event.mInNounType;
        PreparedStatement stmt = null;
        
        // Both the type and the id are required, since the type picks the table and the id is the
        // key searched for.
        if (inNounType == null || inNounID == null)
        {
            // The event needs both the noun type and the noun id.
            ResourceBundle bundle = ResourceBundle.getBundle(
               "com.obnetia.cantina.ExceptionResources",
               Locale.getDefault());
            DataStoreException qE = new DataStoreException(
               bundle.getString("badGetNounEvent  pkg"),
               "badGetNounEvent",
               bundle.getString("badGetNounEvent"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            throw qE;
        }

        try
        {
            if (inNounType.equals((fileInstanceClass == null
                ? (fileInstanceClass = classForName(
                    "com.obnetia.sixdegrees.nouns.FileInstance")) :
                    fileInstanceClass).getName()) ||
                inNounType.equals((mailMessageClass == null
                ? (mailMessageClass = classForName(
                    "com.obnetia.sixdegrees.nouns.MailMessage")) :
                    mailMessageClass).getName()) ||
                inNounType.equals((personClass == null
                ? (personClass = classForName(
                    "com.obnetia.sixdegrees.nouns.Person")) :
                    personClass).getName()) ||
                inNounType.equals((mailFolderClass == null
                ? (mailFolderClass = classForName(
                    "com.obnetia.sixdegrees.nouns.MailFolder")) :
                    mailFolderClass).getName()))
            {
                // The table name comes from the noun lookup and the id is bound as a parameter.
                query = mNounLookup.getTableFromClass(inNounType);

                query = "select * from " + query + " where URL_ID = ? ";

                stmt = mConnectionActor.prepareStatement(query);

                stmt.setString(1, inNounID);

                query = null;

                result = stmt.executeQuery();

                // Only the first matching row is used; the same chain of class-name comparisons as
                // above then picks the mapper.
                if (result.next())
                {
                    if (inNounType.equals((fileInstanceClass == null
                        ? (fileInstanceClass = classForName(
                            "com.obnetia.sixdegrees.nouns.FileInstance")) :
                            fileInstanceClass).getName()))
                    {
                        bNoun = fileFromRow(result);
                    }
                    else if (inNounType.equals((mailMessageClass == null
                        ? (mailMessageClass = classForName(
                            "com.obnetia.sixdegrees.nouns.MailMessage")) :
                            mailMessageClass).getName()))
                    {
                        bNoun = messageFromRow(result);
                    }
                    else if (inNounType.equals((personClass == null
                        ? (personClass = classForName(
                            "com.obnetia.sixdegrees.nouns.Person")) :
                            personClass).getName()))
                    {
                        bNoun = personFromRow(result);
                    }
                    else if (inNounType.equals((mailFolderClass == null
                        ? (mailFolderClass = classForName(
                            "com.obnetia.sixdegrees.nouns.MailFolder")) :
                            mailFolderClass).getName()))
                    {
                        bNoun = mailFolderFromRow(result);
                    }
                }
                else
                {
                    // A missing row is not an error; the output noun is set to null and the method
                    // returns.
                    event.mOutNoun = null;
                    return;
                }
                if (bNoun == null)
                {
                    // Earth Shattering
                    ResourceBundle bundle = ResourceBundle.getBundle(
                       "com.obnetia.cantina.ExceptionResources",
                       Locale.getDefault());
                    DataStoreException qE = new DataStoreException(
                       bundle.getString("badInventoryTable  pkg"),
                       "badInventoryTable",
                       bundle.getString("badInventoryTable"));
                    qE.setSeverity(SixDegreesException.kSeverity_Error);
                    Hashtable params = new Hashtable();
                    params.put("id", inNounID);
                    qE.setParamList(params);
                    throw qE;
                }
            }
            else
            {
                // Earth Shattering
                ResourceBundle bundle = ResourceBundle.getBundle(
                   "com.obnetia.cantina.ExceptionResources",
                   Locale.getDefault());
                DataStoreException qE = new DataStoreException(
                   bundle.getString("unknownNounType  pkg"),
                   "unknownNounType",
                   bundle.getString("unknownNounType"));
                qE.setSeverity(SixDegreesException.kSeverity_Error);
                Hashtable params = new Hashtable();
                params.put("nountype", inNounType);
                qE.setParamList(params);
                throw qE;
            }

            // This calls is data store intensive, get a breather
            // if you turned off time slicing and are trying to
            // be a multithreaded friendly citizen.
            yieldCPU();

            // The output noun is only set after the yield, once mapping has succeeded.
            event.mOutNoun = bNoun;
            return;
        }
        catch (SQLException sqlX)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
               "com.obnetia.cantina.ExceptionResources",
               Locale.getDefault());
            DataStoreException qE = new DataStoreException(
               bundle.getString("errorGettingNoun  pkg"),
               "errorGettingNoun",
               bundle.getString("errorGettingNoun"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            qE.setSourceException(sqlX);
            throw qE;
        }
        finally
        {
            // The result set is closed even on error, and a close failure is only logged so the
            // result or the original exception still reaches the caller.
            try
            {
                if (result != null) result.close();
            }
            catch (SQLException sqlX)
            {
                mLog.warn("Exception during cleanup", sqlX);
            }
            result = null;
            stmt = null;
        }
    }

    /**
     * Given a noun and a relation type, get the related nouns.
     *
     * @param event GetRelatedNouns helper class for this call.
     *
     * @throws DataStoreException Bad result set processing or problem
     * with the data store.
     */
    void processEvent(GetRelatedNouns event)
            throws DataStoreException
    {
        // Finds the nouns linked to one given noun through a relation type. Exactly one of the
        // source id and the target id must be set; the other end is what is returned.
        final long startTime = System.currentTimeMillis();

        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        Vector found = null;
        ResultSet result = null;
        StringBuffer qBuf = null;
        String query = null;
        String sourceNounType = null;
        String targetNounType = null;

        // Without a relation type neither the noun types nor the RELATION_TYPE filter can be
        // chosen.
        if (event.mInRelationType == null)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
               "com.obnetia.cantina.ExceptionResources",
               Locale.getDefault());
            DataStoreException qE = new DataStoreException(
               bundle.getString("badRelation  pkg"),
               "badRelation",
               bundle.getString("badRelation"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            throw qE;
        }
        
        // At least one end must be given to search from.
        if (event.mInSourceNounID == null &&
            event.mInTargetNounID == null)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
               "com.obnetia.cantina.ExceptionResources",
               Locale.getDefault());
            DataStoreException qE = new DataStoreException(
               bundle.getString("unspecifiedNoun  pkg"),
               "unspecifiedNoun",
               bundle.getString("unspecifiedNoun"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            throw qE;
        }

        // Giving both ends is rejected too, since only one direction is searched.
        if (event.mInSourceNounID != null &&
            event.mInTargetNounID != null)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
               "com.obnetia.cantina.ExceptionResources",
               Locale.getDefault());
            DataStoreException qE = new DataStoreException(
               bundle.getString("badParameters  pkg"),
               "unspecifiedNoun",
               bundle.getString("unspecifiedNoun"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            throw qE;
        }

        // The source and target noun types are hard coded based on
        // the design of the relations table.  If the relations table
        // changes, then we will have to track down uses of this.

        if (event.mInRelationType.equals((hasPeopleClass == null
            ? (hasPeopleClass = classForName(
                "com.obnetia.sixdegrees.relations.HasPeople")) :
                hasPeopleClass).getName()))
        {
            // HasPeople links a Conversation source to Person targets; these class names tell
            // getDBID which table the given id belongs to.
            sourceNounType = (conversationClass == null
                ? (conversationClass = classForName(
                    "com.obnetia.sixdegrees.nouns.Conversation")) :
                    conversationClass).getName();

            targetNounType = (personClass == null
                ? (personClass = classForName(
                    "com.obnetia.sixdegrees.nouns.Person")) :
                    personClass).getName();
        }
        else if (event.mInRelationType.equals((hasDocumentClass == null
            ? (hasDocumentClass = classForName(
                "com.obnetia.sixdegrees.relations.HasDocument")) :
                hasDocumentClass).getName()))
        {
            // HasDocument links a Conversation source to SD_Document targets.
            sourceNounType = (conversationClass == null
                ? (conversationClass = classForName(
                    "com.obnetia.sixdegrees.nouns.Conversation")) :
                    conversationClass).getName();

            targetNounType = (sdDocumentClass == null
                ? (sdDocumentClass = classForName(
                    "com.obnetia.sixdegrees.nouns.SD_Document")) :
                    sdDocumentClass).getName();
        }
        else
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
               "com.obnetia.cantina.ExceptionResources",
               Locale.getDefault());
            DataStoreException qE = new DataStoreException(
               bundle.getString("badRelation2  pkg"),
               "badRelation2",
               bundle.getString("badRelation2"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            throw qE;
        }

        yieldCPU();

        // Look up by the source id when one is given.
        boolean searchBySource = (event.mInSourceNounID == null
                ? false : true);

        qBuf = new StringBuffer();

        int relNum = -1;

        query = null;

        try
        {
            // Both directions are prepared, but only the one matching the given end is bound and
            // executed below.
            query = "select TARGET_NOUN_ID, TARGET_NOUN_TYPE " +
                    "from RELATIONS where SOURCE_NOUN_ID =  ? " +
                    "and RELATION_TYPE = ? ";

            stmt = mConnectionActor.prepareStatement(query);
            
            query = "select SOURCE_NOUN_ID, SOURCE_NOUN_TYPE " +
                    "from RELATIONS where TARGET_NOUN_ID = ? " +
                    "and RELATION_TYPE = ? ";

            stmt2 = mConnectionActor.prepareStatement(query);
            
            if (searchBySource)
            {
                // The public id is converted to the primary key by getDBID: for a source id that
                // is a conversation name, for a HasPeople target a person URL id, for a
                // HasDocument target a document name. Example: HasPeople with target id u gives
                // the PEOPLE.ID of URL id u, and the query then returns the conversations pointing
                // at it.
                stmt.setInt(1, getDBID(event.mInSourceNounID, sourceNounType));
                stmt.setInt(2, mRelationLookup.getClassIDFromName(
                    event.mInRelationType));
            }
            else
            {
                stmt2.setInt(1, getDBID(event.mInTargetNounID, targetNounType));
                stmt2.setInt(2, mRelationLookup.getClassIDFromName(
                    event.mInRelationType));
            }
        }
        catch (SQLException sqlX)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
               "com.obnetia.cantina.ExceptionResources",
               Locale.getDefault());
            DataStoreException qE = new DataStoreException(
               bundle.getString("badIdLookup  pkg"),
               "badIdLookup",
               bundle.getString("badIdLookup"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            throw qE;
        }

        query = null;
        relNum = -1;

        result = null;
        found = new Vector();
        long queryStartTime = System.currentTimeMillis();
        
        try
        {
            int relatedNounDBID = -1;
            int relatedNounTableID = -1;
            String relatedNounTable = null;

            if (searchBySource)
            {
                result = stmt.executeQuery();
            }
            else
            {
                result = stmt2.executeQuery();
            }

            // Only the execution of the relation query is timed here; the whole call is timed in
            // the finally block.
            long queryEndTime = System.currentTimeMillis();
            mTiming.debug("Relation Query: " +
                (queryEndTime - queryStartTime) + " ms. ");

            while (result.next())
            {
                relatedNounDBID = result.getInt(1);
                relatedNounTableID = result.getInt(2);
                // Each row's noun-type id is turned into a table name, and getNoun loads the
                // related noun with its own query.
                relatedNounTable = mNounLookup.getTableFromID(
                    relatedNounTableID);
                // getNoun returns null when the related row is missing, so the vector can contain
                // null elements.
                found.addElement(getNoun(relatedNounDBID, relatedNounTable));
            }
        }
        catch (SQLException sqlX)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
               "com.obnetia.cantina.ExceptionResources",
               Locale.getDefault());
            DataStoreException qE = new DataStoreException(
               bundle.getString("badRelatedNounLookup  pkg"),
               "badIdLookup",
               bundle.getString("badIdLookup"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            throw qE;
        }
        finally
        {
            try
            {
                if (result != null) result.close();
            }
            catch (SQLException sqlX)
            {
                mLog.warn("Cannot clean up", sqlX);
            }
            result = null;
        	final long endTime = System.currentTimeMillis();
        	mTiming.debug("Get Related Nouns: " + (endTime - startTime) + " ms.");
        }
            
        // The output list is only set after the full scan succeeds; on failure the event keeps its
        // previous list.
        event.mOutNounList = found;

        return;
    }

    /**
     * Return a copy of all of the noun types specified.
     *
     * @param event IterateNouns helper class.
     *
     * @throws DataStoreException Bad result set processing.
     */
    void processEvent(IterateNouns event)
            throws DataStoreException
    {
        // Loads every row of the table mapped to the requested class; only MailFolder, Person,
        // FileInstance and MailMessage are supported.
        Class nounType = event.getNounType();

        if (nounType == null)
        {
            // Must have noun type to do lookup
            ResourceBundle bundle = ResourceBundle.getBundle(
               "com.obnetia.cantina.ExceptionResources",
               Locale.getDefault());
            DataStoreException qE = new DataStoreException(
               bundle.getString("badNounType  pkg"),
               "badNounType",
               bundle.getString("badNounType"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            throw qE;
        }

        ResultSet result = null;
        StringBuffer qBuf = null;
        String query = null;

        try
        {
            Vector nouns = new Vector();

            // The query is built and run before the type is checked, so an unsupported class that
            // has a table still runs its select before being rejected.
            query = mNounLookup.getTableFromClass(nounType.getName());
            qBuf = new StringBuffer();
            qBuf.append("select * from ");
            qBuf.append(query);
            query = qBuf.toString();

            result = mConnectionActor.executeQuery(query);

            // The classes are compared by identity with ==, not by name.
            if ((mailFolderClass == null
                ? (mailFolderClass = classForName(
                      "com.obnetia.sixdegrees.nouns.MailFolder")) :
                      mailFolderClass) == nounType)
            {
                while (result.next())
                {
                    nouns.addElement(mailFolderFromRow(result));
                }
            }
            else if ((personClass == null
                ? (personClass = classForName(
                      "com.obnetia.sixdegrees.nouns.Person")) :
                      personClass) == nounType)
            {
                while (result.next())
                {
                    nouns.addElement(personFromRow(result));
                }
            }
            else if ((fileInstanceClass == null
                ? (fileInstanceClass = classForName(
                      "com.obnetia.sixdegrees.nouns.FileInstance")) :
                      fileInstanceClass) == nounType)
            {
                while (result.next())
                {
                    nouns.addElement(fileFromRow(result));
                }
            }
            else if ((mailMessageClass == null
                ? (mailMessageClass = classForName(
                      "com.obnetia.sixdegrees.nouns.MailMessage")) :
                      mailMessageClass) == nounType)
            {
                while (result.next())
                {
                    nouns.addElement(messageFromRow(result));
                }
            }
            else
            {
                // Earth Shattering
                ResourceBundle bundle = ResourceBundle.getBundle(
                   "com.obnetia.cantina.ExceptionResources",
                   Locale.getDefault());
                DataStoreException qE = new DataStoreException(
                   bundle.getString("unknowNounType  pkg"),
                   "unknowNounType",
                   bundle.getString("unknowNounType"));
                qE.setSeverity(SixDegreesException.kSeverity_Error);
                throw qE;
            }
            // The output list is only assigned once every row has been mapped.
            event.mOutNounList = nouns;

            yieldCPU();
        }

        catch (SQLException sqlX)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
               "com.obnetia.cantina.ExceptionResources",
               Locale.getDefault());
            DataStoreException qE = new DataStoreException(
               bundle.getString("couldNotUnpickle  pkg"),
               "couldNotUnpickle",
               bundle.getString("couldNotUnpickle"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            throw qE;
        }
        finally
        {
            try
            {
                if (result != null) result.close();
            }
            catch (SQLException sqlException)
            {
                mLog.error("Exception cleaning up", sqlException);
            }
            result = null;
            query = null;
        }
    }

    /**
     * Finds the nouns that match the template object of the event.
     *
     * @param event QueryNouns helper class for this call.
     *
     * @throws DataStoreException Bad result set processing or problem
     * with the data store.
     */
    void processEvent(QueryNouns event)
            throws DataStoreException
    {
        // Dispatches on the template's type: messages and files go to their own methods, persons
        // are handled inline, and any other type is rejected.
        final long startTime = System.currentTimeMillis();

        PreparedStatement stmt = null;
        ResultSet result = null;
        StringBuffer qBuf = null;
        String query = null;

        try
        {
	        if (event.mInTemplateObject instanceof MailMessage)
	        {
	            queryMessages(event);
	        }
	        else if (event.mInTemplateObject instanceof FileInstance)
	        {
	            queryFiles(event);
	        }
	        else if (event.mInTemplateObject instanceof Person)
	        {
                result = null;
                query = null;

                qBuf = new StringBuffer();
                qBuf.append("select * from PEOPLE ");

                // Null fields on the template add no term; a template with no fields set produces
                // no WHERE clause and selects every PEOPLE row.
                StringBuffer whereClause = new StringBuffer();
                constructWhereClause(event.mInTemplateObject, whereClause);
                if (whereClause.length() > 0) qBuf.append("where ");
                qBuf.append(whereClause);

                query = qBuf.toString();

                // Give other threads a chance before querying.
                yieldCPU();

                result = mConnectionActor.executeQuery(query);
                query = null;

                while (result.next())
                {
                    Person bNoun = personFromRow(result);
                    // Results are appended to the event's existing output list, which must already
                    // exist.
                    event.mOutNounList.add(bNoun);
                }
	        }
	        else
	        {
	        	// Don't know how to handle query on this object
                ResourceBundle bundle = ResourceBundle.getBundle(
                   "com.obnetia.cantina.ExceptionResources",
                   Locale.getDefault());
                DataStoreException qE = new DataStoreException(
                   bundle.getString("notImplemented  pkg"),
                   "notImplemented",
                   bundle.getString("notImplemented"));
                qE.setSeverity(SixDegreesException.kSeverity_Error);
                throw qE;
	        }
        }
        catch (SQLException sqlX)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
                "com.obnetia.cantina.ExceptionResources",
                Locale.getDefault());
            DataStoreException qE = new DataStoreException(
                bundle.getString("sqlError  pkg"),
                "sqlError",
                bundle.getString("sqlError"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            throw qE;
        }
        finally
        {
        	// The elapsed time is logged in the finally block, so failing queries are timed too.
        	final long endTime = System.currentTimeMillis();
        	mTiming.debug("Query Nouns: " + (endTime - startTime) + " ms.");
        }
    }

    /**
     * Builds its own clause instead of using constructWhereClause, because it also matches
     * LAST_MODIFIED, CREATION_DATE and SIZE. Every condition is an exact equality, so dates must
     * match to the stored precision. A template with no fields set selects every FILEINSTANCES
     * row.
     */
    void queryFiles(QueryNouns event)
            throws DataStoreException
    {

        ResultSet result = null;
        StringBuffer whereClause = null;

        FileInstance fData = (FileInstance)event.mInTemplateObject;
        StringBuffer query = new StringBuffer();
        int count = 0;

        whereClause = new StringBuffer();
        if (fData.getID() != null)
        {
            whereClause.append("URL_ID = ");
            whereClause.append(createColumnString(fData.getID()));
            whereClause.append(" ");
            count++;
        }

        if (fData.getName() != null)
        {
            if (count != 0) whereClause.append("and ");
            whereClause.append("NAME = ");
            whereClause.append(createColumnString(fData.getName()));
            whereClause.append(" ");
            count++;
        }

        if (fData.getPath() != null)
        {
            if (count != 0) whereClause.append("and ");
            whereClause.append("PATH = ");
            whereClause.append(createColumnString(fData.getPath()));
            whereClause.append(" ");
            count++;
        }

        if (fData.getLastModified() != null)
        {
            if (count != 0) whereClause.append("and ");
            whereClause.append("LAST_MODIFIED = ");
            // The date is written as a quoted timestamp literal by createColumnTimestamp.
            whereClause.append(createColumnTimestamp(fData.getLastModified()));
            whereClause.append(" ");
            count++;
        }

        if (fData.getCreationDate() != null)
        {
            if (count != 0) whereClause.append("and ");
            whereClause.append("CREATION_DATE = ");
            whereClause.append(createColumnTimestamp(fData.getCreationDate()));
            whereClause.append(" ");
            count++;
        }

        if (fData.getSize() != null)
        {
            if (count != 0) whereClause.append("and ");
            whereClause.append("SIZE = ");
            // Size is written as a bare number, for example SIZE = 2048.
            whereClause.append(createColumnNumber(fData.getSize()));
            whereClause.append(" ");
            count++;
        }

        if (fData.getAuthor() != null)
        {
            if (count != 0) whereClause.append("and ");
            whereClause.append("AUTHOR = ");
            whereClause.append(createColumnString(fData.getAuthor()));
            whereClause.append(" ");
            count++;
        }

        if (fData.getTitle() != null)
        {
            if (count != 0) whereClause.append("and ");
            whereClause.append("TITLE = ");
            whereClause.append(createColumnString(fData.getTitle()));
            whereClause.append(" ");
            count++;
        }

        mLog.debug("#### whereClause: " + whereClause.toString());

        result = null;

        // Results are appended to the event's existing vector rather than a new one.
        Vector vect = event.mOutNounList;

        yieldCPU();

        try
        {
            query.append("select * from FILEINSTANCES ");
            if (whereClause.length() > 0)
            {
                query.append("where ");
                query.append(whereClause.toString());
            }
            String queryString = query.toString();
            result = mConnectionActor.executeQuery(queryString);
            queryString = null;
            query = null;
            FileInstance pData = null;

            while (result.next())
            {
                pData = fileFromRow(result);
                vect.addElement(pData);
            }
        }
        catch (SQLException sqlX)
        {
            ResourceBundle bundle = ResourceBundle.getBundle(
                "com.obnetia.cantina.ExceptionResources",
                Locale.getDefault());
            DataStoreException qE = new DataStoreException(
                bundle.getString("badFileQuery  pkg"),
                "badFileQuery",
                bundle.getString("badFileQuery"));
            qE.setSeverity(SixDegreesException.kSeverity_Error);
            throw qE;
        }
        finally
        {
            try
            {
                if (result != null) result.close();
            }
            catch (SQLException sqlX)
            {
                mLog.warn("Problem cleaning up", sqlX);
            }
        }
    }

    /**
     * Run a search on the local database.
     *
     * @param event Holds the data managed by the object
     *              that wants results from the DBMS.
     *
     * @throws DataStoreException Bad result set processing or problem
     * with the data store.
     */
    void queryMessages(QueryNouns event)
            throws DataStoreException
    {
        // Builds the message clause inline; fields that cannot be searched (date, digest, body
        // text and status) are skipped with a warning rather than rejected, so such a template can
        // return more messages than expected.
        PreparedStatement stmt = null;
        ResultSet result = null;
        StringBuffer whereClause = null;

        MailMessage msg = (MailMessage)event.mInTemplateObject;
        StringBuffer query = new StringBuffer();
        int count = 0;

        whereClause = new StringBuffer();
        if (msg.getID() != null)
        {
            whereClause.append("URL_ID = ");
            whereClause.append(createColumnString(msg.getID()));
            whereClause.append(" ");
            count++;
        }

        if (msg.getName() != null)
        {
            if (count != 0) whereClause.append("and ");
            whereClause.append("NAME = ");
            whereClause.append(createColumnString(msg.getName()));
            whereClause.append(" ");
            count++;
        }

        if (msg.getDate() != null)
        {
            mLog.warn("Querying by Date not implemented, ignoring");
        }

        if (msg.getTopic() != null)
        {
            if (count != 0) whereClause.append("and ");
            whereClause.append("TOPIC = ");
            whereClause.append(createColumnString(msg.getTopic()));
            whereClause.append(" ");
            count++;
        }

        if (msg.getSubject() != null)
        {
            if (count != 0) whereClause.append("and ");
            whereClause.append("SUBJECT = ");
            whereClause.append(createColumnString(msg.getSubject()));
            whereClause.append(" ");
            count++;
        }

        String containerID = msg.getContainerID();
        if (containerID != null)
        {
            Integer id = mMsgStoreLookup.getIDFromContainerID(containerID);
            // An unknown container id is written as -1 so the CONTAINER_ID term remains in the
            // query.
            if (id == null) id = new Integer(-1);
            if (count != 0) whereClause.append("and ");
            whereClause.append("CONTAINER_ID = ");
            whereClause.append(id);
            whereClause.append(" ");
            count++;
        }

        // Digest, body text and status are not searched.

        if (msg.getDigest() != null) mLog.warn(
            "Searching digest not implemented, ignoring.");

        if (msg.getBodyText() != null) mLog.warn(
            "Searching body text not implemented, ignoring.");

        if (msg.getStatus() != null) mLog.warn(
            "Searching mailmessage on status not implemented, ignoring.");

        mLog.debug("#### whereClause: " + whereClause.toString());

        stmt = null;
        result = null;

        Vector vect = event.mOutNounList;

        yieldCPU();

        try
        {
            // A template with no searchable fields set produces no WHERE clause and selects every
            // MAILMESSAGES row, each also loading its body text.
            query.append("select * from MAILMESSAGES ");
            if (whereClause.length() > 0)
            {
                query.append("where ");
                query.append(whereClause.toString());
            }
            String queryString = query.toString();
            result = mConnectionActor.executeQuery(queryString);
            queryString = null;
            query = null;
            MailMessage pData = null;

            while (result.next())
            {
                pData = messageFromRow(result);
                vect.addElement(pData);
            }
        }
        catch (SQLException sqlX)
        {
            // SQL failures are wrapped in a plain DataStoreException with the cause attached,
            // unlike the resource-bundle messages used elsewhere.
            throw new DataStoreException(
                "Exception querying mail messages", sqlX);
        }
        finally
        {
            try
            {
                if (result != null) result.close();
            }
            catch (SQLException sqlX)
            {
                mLog.warn("Problem cleaning up", sqlX);
            }
            stmt = null;
        }
    }
    
    /**
     * Sleeps for one millisecond so other threads get a turn between queries; it is called between
     * the stages of the longer lookups.
     */
    private void yieldCPU()
    {
        try
        {
            Thread.sleep(1);
        }
        catch (InterruptedException exc)
        {
            // An interrupt during the sleep is logged and the method returns normally, so the
            // caller carries on.
            mLog.error(exc.toString());
        }
    }
}
