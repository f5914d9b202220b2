/*
 * Writes people, files, mail messages, mail folders, documents, conversations and the relations
 * between them into relational tables, and deletes messages, people and files along with their
 * dependent rows. The noun add methods, unless the caller says the noun already exists, look the
 * noun up first through a prepared query and return early with its db id. Otherwise they call
 * addToInventory to insert an INVENTORY row and get the generated db id, then insert the
 * type-specific row keyed by that id. Callers get db ids back through StringBuffer output
 * parameters, which have the id appended rather than replaced. Prepared statements are compiled
 * once in the constructor and reused by every call, while other statements are built as SQL text,
 * with strings quoted through createColumnString.
 */
package com.obnetia.sixdegrees.datastore;

import com.obnetia.sixdegrees.URL.URLGenerator;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.Conversation;
import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.sixdegrees.nouns.MailFolder;
import com.obnetia.sixdegrees.nouns.MailMessage;
import com.obnetia.sixdegrees.nouns.Person;
import com.obnetia.sixdegrees.nouns.SD_Document;
import com.obnetia.sixdegrees.relations.BaseRelation;
import com.obnetia.sixdegrees.relations.HasInstance;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.apache.log4j.Category;

/** 
 * This is a package access class. It updates or adds nouns (meta objects)
 * in persistent store. The code is pure SQL.
 */
class JDBCUpdateActor {
	static Category mLog = Category.getInstance(JDBCUpdateActor.class.getName());
	static Category mTiming = Category.getInstance("timing");
	/**
	 * Supplies the prepared statements, queries and updates used throughout, and the two type
	 * lookups; it is set once in the constructor.
	 */
	private JDBCConnectionActor mConnectionActor = null;
	/**
	 * Maps noun class names to the numeric type ids stored in INVENTORY and RELATIONS, and picks
	 * the branch in deleteOnId.
	 */
	private NounTypeLookup mNounLookup = null;
	/**
	 * Maps relation class names to the relation type ids written into RELATIONS and docrelations.
	 */
	private RelationTypeLookup mRelationLookup = null;
	/**
	 * Resolves URL IDs to db ids for addRelation(BaseRelation) and loads stored conversations in
	 * addToConversation.
	 */
	private JDBCQueryActor mJDBCQueryActor = null;

	/**
	 * Caches container ID to MSG_STORE_INVENTORY id pairs; addNoun(MailMessage) adds a pair after
	 * inserting a new store row, and modifyNoun reads it.
	 */
	private MsgStoreLookup mMsgStoreLookup = null;

	/**
	 * Prepared statements compiled in prepareSqlStatement; their parameter positions follow the
	 * column order of each table, so a schema change needs the setter indexes changed too.
	 */
	private PreparedStatement addConversationSql = null;
	private PreparedStatement addPersonSql = null;
	/**
	 * Existence lookups: most match URL_ID, while the conversation and document lookups match the
	 * name column.
	 */
	private PreparedStatement personExistsQuery = null;
	private PreparedStatement mailExistsQuery = null;
	private PreparedStatement fileExistsQuery = null;
	private PreparedStatement conversationExistsQuery = null;
	private PreparedStatement mailFolderExistsQuery = null;
	private PreparedStatement documentExistsQuery = null;
	/**
	 * Inserts an INVENTORY row; every new noun takes its db id from this insert.
	 */
	private PreparedStatement addToInventorySql = null;
	private PreparedStatement addMailMessageSql = null;
	private PreparedStatement addTextSql = null;
	/**
	 * Shared by both addRelation overloads, and getRelationSql by both doesRelationExist
	 * overloads.
	 */
	private PreparedStatement addRelationSql = null;
	private PreparedStatement getRelationSql = null;

	private PreparedStatement addFileInstanceSql = null;
	private PreparedStatement addMailFolderSql = null;

	/**
	 *	Creates an instance..
	 */
	public JDBCUpdateActor(JDBCConnectionActor connectionActor, JDBCQueryActor queryActor) throws DataStoreException {
		mConnectionActor = connectionActor;
		mJDBCQueryActor = queryActor;

		mNounLookup = mConnectionActor.getNounTypeLookup();
		mRelationLookup = mConnectionActor.getRelationTypeLookup();

		mMsgStoreLookup = MsgStoreLookup.getMsgStoreLookup();
		try {
			// Compiled last because prepareSqlStatement needs mConnectionActor; a failure is
			// logged and rethrown, so the constructor does not complete.
			this.prepareSqlStatement();
		} catch (DataStoreException ex) {
			ex.logException("Failed to compile SQL statements");
			throw ex;
		}
	}

	/**
	 * Adds an attachment to attachment relations table.
	 */
	void addAttachmentRelation(
		int sourceMessageId,
		int targetAttachmentId)
		throws DataStoreException
	{
		PreparedStatement statement = null;
		ResultSet rs = null;
		// Both ids are ints, so they go into the SQL text without quoting.
		StringBuffer buffer = new StringBuffer();
		buffer.append("select * from ATTACHMENTRELATIONS where ");
		buffer.append("SOURCE_MESSAGE_ID = ");
		buffer.append(sourceMessageId);
		buffer.append(" and ");
		buffer.append("TARGET_ATTACHMENT_ID = ");
		buffer.append(targetAttachmentId);
		try {
			// if a row is found, don't insert it.
			rs = mConnectionActor.executeQuery(buffer.toString());
			// Only presence matters; the result set is closed before any insert is attempted.
			boolean found = rs.next();
			rs.close();
			if (found) {
				return;
			}
		} catch (SQLException ex) {
			throw new DataStoreException("Error during checking attachment relations.", ex);
		}
		// Reached only when no row matched, so calling again with the same pair adds no second
		// row.
		buffer.delete(0, buffer.length());
		buffer.append("insert into ATTACHMENTRELATIONS values (null, ");
		buffer.append(sourceMessageId);
		buffer.append(" , ");
		buffer.append(targetAttachmentId);
		buffer.append(" )");
		try {
			mConnectionActor.executeUpdate(buffer.toString());
		} catch (SQLException ex) {
			throw new DataStoreException("Error during adding AttachmentRelations.", ex);
		}
	}
	/**
	 * Adds a file noun unless it already exists, then relates it to another noun
	 * through the docrelations table.
	 * 
	 *  @param NounExists is true if the file already exists in db
	 *  @param RelatedNounId is the noun id of the relevant other type of noun 
	 *  @param RelationName is the name of the relation between the file and the relevant other type of noun
	 *  @param NounId is the db id of the file if it already exists
	 */
	void addFileNoun(FileInstance Noun,boolean NounExists, int RelatedNounId, String RelationName, int NounId)
		throws DataStoreException {
			
			// With NounExists true the caller's NounId is used as the file's db id and nothing
			// goes into FILEINSTANCES; only the docrelations row is written.
			int newID = NounId;
			if (!NounExists){
				try {
					// A null URL ID throws here, before any inventory row is created.
					checkRequired(Noun.getID());
					// Must run before the FILEINSTANCES insert: the returned inventory id fills
					// parameter 1 and links the two rows.
					newID = addToInventory(
					Noun,
					FileInstance.class.getName());
					addFileInstanceSql.setInt(1, newID);
					addFileInstanceSql.setString(2, Noun.getName());
					addFileInstanceSql.setString(3, Noun.getPath());
					addFileInstanceSql.setString(4, Noun.getID());
							
					// Each nullable date, number or id below maps to SQL NULL of the matching JDBC
					// type when absent.
					Date dt = Noun.getCreationDate();
					if (dt != null) {
						addFileInstanceSql.setTimestamp(5, new Timestamp(dt.getTime()));
					} else {
						addFileInstanceSql.setNull(5, Types.TIMESTAMP);
					}
					dt = Noun.getLastModified();
					if (dt != null) {
						addFileInstanceSql.setTimestamp(6, new Timestamp(dt.getTime()));
					} else {
						addFileInstanceSql.setNull(6, Types.TIMESTAMP);
					}
					Long l = Noun.getSize();
					// Size is written only when present and the URL type reported by URLGenerator
					// differs from the literal compared here; for that URL type column 7 is NULL
					// even if a size is known.
					if (l != null && !"entourage_file:/".equals(URLGenerator.determineURLType(Noun.getID()))) {
						addFileInstanceSql.setLong(7, l.longValue());
					} else {
						addFileInstanceSql.setNull(7, Types.BIGINT);
					}
					l = Noun.getPhysicalSize();
					if (l != null) {
						addFileInstanceSql.setLong(8, l.longValue());
					} else {
						addFileInstanceSql.setNull(8, Types.BIGINT);
					}
					String str = Noun.getTitle();
					addFileInstanceSql.setString(9, str);
					str = Noun.getAuthor();
					addFileInstanceSql.setString(10, str);
					Integer i = Noun.getCreator();
					if (i != null) {
						addFileInstanceSql.setInt(11, i.intValue());
					} else {
						addFileInstanceSql.setNull(11, Types.INTEGER);
					} 
					i = Noun.getFileType();
					if (i != null) {
						addFileInstanceSql.setInt(12, i.intValue());
					} else {
						addFileInstanceSql.setNull(12, Types.INTEGER);
					} 
					l = Noun.getChecksum();
					if (l != null) {
						addFileInstanceSql.setLong(13, l.longValue());
					} else {
						addFileInstanceSql.setNull(13, Types.BIGINT);
					} 
					dt = Noun.getExpires();
					if (dt != null) {
						addFileInstanceSql.setTimestamp(14, new Timestamp(dt.getTime()));
					} else {
						addFileInstanceSql.setNull(14, Types.TIMESTAMP);
					} 
					addFileInstanceSql.executeUpdate();
				} catch (SQLException ex) {
					throw new DataStoreException("Error adding file noun", ex);
				}
			}

			try {
				StringBuffer query = new StringBuffer();
				
				// Row values: a leading null, RelatedNounId as source, the file's db id as target,
				// and the relation type id found from RelationName.
				query.append("insert into docrelations values ( null, ");
				query.append(RelatedNounId);
				query.append(",  ");
				query.append(newID);
				query.append(", ");
				query.append(mRelationLookup.getClassIDFromName(RelationName));
				query.append(") ");
				String queryStr = query.toString();
				mLog.error("++++ addFileNoun: last insert query : " + queryStr);
				mConnectionActor.executeUpdate(queryStr);								
			} catch (SQLException ex) {
				throw new DataStoreException("Exception adding file noun", ex);
			}	

	}
	/**
	 * Add a file noun to persistent store. If the noun exists it is modified
	 * when Modify is set, and the id of the document related to it is returned.
	 * If the noun does not exist it will be added to the db together with a new
	 * document noun bound to it using docRelation.
	 */
	void addNoun(FileInstance Noun, StringBuffer NounId,StringBuffer RelatedNounId, boolean Modify)
		throws DataStoreException {
		try {
			checkRequired(Noun.getID());
			// On a match nounExists appends the stored db id to NounId, which the parse below
			// reads back.
			if (nounExists(Noun.getID(), FileInstance.class.getName(), NounId)) {
				if (Modify) {
					// modifyNoun updates by URL ID and writes only the fields that are non-null on
					// Noun.
					modifyNoun(Noun.getID(), Noun);
				}
				try {// if it exists, only HasInstance relations point to it
						// Parsing assumes NounId was empty on entry; earlier content would be
						// joined with the appended id, e.g. "5" followed by "12" parses as 512.
						int NounFL = Integer.parseInt(NounId.toString());
					
						StringBuffer query = new StringBuffer();				
						// Takes the first docrelations row that targets the file; if none exists,
						// RelatedNounId is left as it was.
						query.append("select source_noun_id from docrelations where target_noun_id = ");						
						query.append(NounFL);
						ResultSet Result = mConnectionActor.executeQuery(query.toString());									
						if (Result.next()){
							RelatedNounId.append(Result.getInt("source_noun_id"));																						
						}	
						Result.close();
				} catch (SQLException ex) {
					throw new DataStoreException("Exception adding file", ex);
				}
				return;
			}

			int newID = -1;
			// The new file's db id comes from the inventory insert and keys the FILEINSTANCES row.
			newID = addToInventory(
			Noun,
			FileInstance.class.getName());
			addFileInstanceSql.setInt(1, newID);
			addFileInstanceSql.setString(2, Noun.getName());
			addFileInstanceSql.setString(3, Noun.getPath());
			addFileInstanceSql.setString(4, Noun.getID());
					
			Date dt = Noun.getCreationDate();
			if (dt != null) {
				addFileInstanceSql.setTimestamp(5, new Timestamp(dt.getTime()));
			} else {
				addFileInstanceSql.setNull(5, Types.TIMESTAMP);
			}
			dt = Noun.getLastModified();
			if (dt != null) {
				addFileInstanceSql.setTimestamp(6, new Timestamp(dt.getTime()));
			} else {
				addFileInstanceSql.setNull(6, Types.TIMESTAMP);
			}
			Long l = Noun.getSize();
			if (l != null && !"entourage_file:/".equals(URLGenerator.determineURLType(Noun.getID()))) {
				addFileInstanceSql.setLong(7, l.longValue());
			} else {
				addFileInstanceSql.setNull(7, Types.BIGINT);
			}
			l = Noun.getPhysicalSize();
			if (l != null) {
				addFileInstanceSql.setLong(8, l.longValue());
			} else {
				addFileInstanceSql.setNull(8, Types.BIGINT);
			}
			String str = Noun.getTitle();
			addFileInstanceSql.setString(9, str);
			str = Noun.getAuthor();
			addFileInstanceSql.setString(10, str);
			Integer i = Noun.getCreator();
			if (i != null) {
				addFileInstanceSql.setInt(11, i.intValue());
			} else {
				addFileInstanceSql.setNull(11, Types.INTEGER);
			} 
			i = Noun.getFileType();
			if (i != null) {
				addFileInstanceSql.setInt(12, i.intValue());
			} else {
				addFileInstanceSql.setNull(12, Types.INTEGER);
			} 
			l = Noun.getChecksum();
			if (l != null) {
				addFileInstanceSql.setLong(13, l.longValue());
			} else {
				addFileInstanceSql.setNull(13, Types.BIGINT);
			} 
			dt = Noun.getExpires();
			if (dt != null) {
				addFileInstanceSql.setTimestamp(14, new Timestamp(dt.getTime()));
			} else {
				addFileInstanceSql.setNull(14, Types.TIMESTAMP);
			} 

			addFileInstanceSql.executeUpdate();
			//create the SD_Document duplicate of the fileNoun
			if ((NounId == null) || (RelatedNounId == null)) {
				throw new DataStoreException("the Output parameter is null.", null);
			}
			NounId.append(newID);
			//create a docRelation between the 2 fileNoun and docNoun 
				SD_Document DocNoun  = new SD_Document();
				String url = Noun.getID();
				String docURL = URLGenerator.generateDocURLFromFileURL(url);
				DocNoun.setID(docURL);
				DocNoun.setName(Noun.getName());
				StringBuffer DocNounId = new StringBuffer();
				this.addNoun(DocNoun, DocNounId);	
				//add the relation
				int noun1 = Integer.parseInt(DocNounId.toString());	//document id
				StringBuffer query = new StringBuffer();
				// HasInstance row with the document as source and the file as target, the same
				// direction the exists branch reads through source_noun_id.
				query.append("insert into DOCRelations values ( null, ");
				query.append(noun1);
				query.append(" , ");
				query.append(newID);
				query.append(", ");
				query.append(mRelationLookup.getClassIDFromName(HasInstance.class.getName()));
				query.append(" ) ");			
				mConnectionActor.executeUpdate(query.toString());
     	  		// Both outputs end up filled for a new file: NounId with the file id and
     	  		// RelatedNounId with the document id.
     	  		RelatedNounId.append(noun1);
		} catch (SQLException ex) {
			throw new DataStoreException("SQL Exception adding file", ex);
		}
	}

	/**
	 * Add a mail folder noun to persistent store. This method adds a mail folder
	 * if it does not exist yet.
	 */
	void addNoun(MailFolder noun, StringBuffer Id) throws DataStoreException {
		int newID = -1;
		try {
			// A null URL ID throws before the lookup.
			checkRequired(noun.getID());

			// an existing mail folder is left unchanged.
			if (nounExists(noun.getID(), MailFolder.class.getName(), Id)) {				
				return;
			}
			newID = addToInventory(noun, MailFolder.class.getName());
			// a new one has to be added.
			addMailFolderSql.setInt(1, newID);
			addMailFolderSql.setString(2, noun.getName());
			// Column 3 is always written as NULL when a folder is added here.
			addMailFolderSql.setNull(3, Types.VARCHAR);
			addMailFolderSql.setString(4, noun.getPath());
			addMailFolderSql.setString(5, noun.getID());
			Date expires = noun.getExpires();
			if (expires != null) {
				addMailFolderSql.setTimestamp(6, new Timestamp(expires.getTime()));
			} else {
				addMailFolderSql.setNull(6, Types.TIMESTAMP);
			}
			addMailFolderSql.executeUpdate();
			if (Id == null) {
				throw new DataStoreException("addMailFolder: the Output DBID is null.", null);
			}
			// New folders report their inventory id through the same buffer as existing ones.
			Id.append(newID);
		} catch (SQLException ex) {
			throw new DataStoreException("Error adding mail folder", ex);
		}
	}

	/**
	 * Add a mail message noun to persistent store. This method adds a mail Message if it does not exists,
	 * else it modifies it with the current Noun if modify is set.
	 */
	void addNoun(MailMessage MailMsgNoun, int MailFolderID, StringBuffer Id, boolean modify)
		throws DataStoreException {
		try {
			checkRequired(MailMsgNoun.getID());
			// An existing message gets its db id appended by nounExists and is updated only when
			// modify is set.
			if (nounExists(MailMsgNoun.getID(), MailMessage.class.getName(), Id)) {				
				if (modify) {
					modifyNoun(MailMsgNoun.getID(), MailMsgNoun);
				}
				return;
			}
			int newID = -1;
			PreparedStatement statement = null;
			newID = addToInventory(MailMsgNoun, MailMessage.class.getName());
			// The id is appended right after the inventory insert, before the remaining columns
			// are bound.
			Id.append(newID);
			addMailMessageSql.setInt(1, newID);
			addMailMessageSql.setString(2, MailMsgNoun.getName());
			addMailMessageSql.setString(3, MailMsgNoun.getID());
			Date date = MailMsgNoun.getDate();
			if (date != null) {
				addMailMessageSql.setTimestamp(4, new Timestamp(date.getTime()));
			} else {
				addMailMessageSql.setNull(4, Types.TIMESTAMP);
			}
			String str = MailMsgNoun.getTopic();
			addMailMessageSql.setString(5, str);
			addMailMessageSql.setString(6, MailMsgNoun.getSubject());
			String containID = MailMsgNoun.getContainerID();
			// A container ID is required because every message row references a message store id
			// in column 7.
			if (containID == null) {

				throw new DataStoreException("Null storage id for messages !", null);
			}
			// The cache is checked first; a miss means no store row is known yet for this
			// container.
			Integer storageID = mMsgStoreLookup.getIDFromContainerID(containID);
			// First message from a container: insert a store row, read its id back by STORE_ID,
			// then cache the pair so later messages from the same container skip the insert.
			if (storageID == null) {
				String sql =
					"insert into MSG_STORE_INVENTORY values ("
						+ "null, "
						+ createColumnString(containID)
						+ ")";
				mConnectionActor.executeUpdate(sql);
				// The new store id is found by selecting on the container value that was just
				// inserted.
				sql = "select id from MSG_STORE_INVENTORY where STORE_ID = " + createColumnString(containID);
				ResultSet rs = mConnectionActor.executeQuery(sql);
				if (!rs.next()) {
					throw new DataStoreException(
						"Unable to retrieve newly created dbid for containID = " + containID, null);
				}
				storageID = new Integer(rs.getInt("ID"));
				rs.close();
				// From here on getIDFromContainerID returns this id, which modifyNoun also relies
				// on.
				mMsgStoreLookup.setIDs(containID, storageID);
				addMailMessageSql.setInt(7, storageID.intValue());
			} else {
				addMailMessageSql.setInt(7, storageID.intValue());
			}
			Boolean read = MailMsgNoun.getBeenRead();
			if (read != null) {
				// Read status is stored as 1 for true and 0 for false; an unknown status is stored
				// as NULL.
				addMailMessageSql.setInt(
					8,
					read.equals(new Boolean(true)) ? 1 : 0);
			} else {
				addMailMessageSql.setNull(8, Types.INTEGER);
			}
			addMailMessageSql.setString(9, MailMsgNoun.getSender());
			addMailMessageSql.setString(10, MailMsgNoun.getDigest());
			Long l = MailMsgNoun.getSize();
			if (l != null) {
				addMailMessageSql.setLong(11, l.longValue());
			} else {
				addMailMessageSql.setNull(11, Types.BIGINT);
			}
			// The folder db id is stored as passed in; it is not checked against MAILFOLDERS.
			addMailMessageSql.setInt(12, MailFolderID);
			date = MailMsgNoun.getExpires();
			if (date != null) {
				addMailMessageSql.setTimestamp(13, new Timestamp(date.getTime()));
			} else {
				addMailMessageSql.setNull(13, Types.TIMESTAMP);
			}
			addMailMessageSql.setString(14, MailMsgNoun.getStatus());
			addMailMessageSql.executeUpdate();
			statement = null;

			str = MailMsgNoun.getBodyText();
			String bodystr = null;
			// Empty or null bodies add no MESSAGE_TEXT row.
			if (str != null && str.length() > 0) {
				// Only the first 1024 characters are kept, e.g. a 3000-character body stores
				// characters 0 to 1023 with length 1024, while a 10-character body is stored whole
				// with length 10.
				bodystr = str.substring(0, Math.min(1024, str.length()));
				addTextSql.setString(1, bodystr);
				addTextSql.setInt(2, bodystr.length());
				addTextSql.setInt(3, 0);
				// The message's db id links the text row back to its message.
				addTextSql.setInt(4, newID);
				addTextSql.executeUpdate();
			}
			// Debug-only check that reads the text row back and compares its second column, the
			// stored text, against what was bound.
			if (mLog.isDebugEnabled() && str != null && str.length() > 0) {
				String sql = "select * from MESSAGE_TEXT where MESSAGE_ID = " + newID;
				ResultSet rs = mConnectionActor.executeQuery(sql);
				if (rs.next()) {
					if (!rs.getString(2).equals(bodystr)) {
						mLog.debug(
							"Text differs in message #"
								+ newID
								+ ". Subject = "
								+ MailMsgNoun.getSubject());
					}
				} else {
					mLog.debug(
						"Text not inserted for Message #"
							+ newID
							+ ". Subject = "
							+ MailMsgNoun.getSubject());
				}
				rs.close();
			}
		} catch (SQLException ex) {
			throw new DataStoreException("SQL Exception adding message", ex);
		}
	}

	/**
	 * Add a person noun to persistent store. This method adds a person if he or she
	 * does not exist, updates the present one if it does and modify is set.
	 */
	void addNoun(Person noun, StringBuffer Id, boolean modify) throws DataStoreException {
		try {
			// Sometimes name is surrounded by ' or " try curing them there.
			String name = noun.getName();
			if (name != null) {
				name = name.trim();
				int len = name.length();
				if (len > 0) {
					char ch = name.charAt(0);
					if ((ch == '\'') || (ch == '\"')) {
						name = name.substring(1);
						// len tracks the shortened string so the trailing check looks at the right
						// character.
						len--;
					}
					if (len > 0) {
						ch = name.charAt(len - 1);
						if ((ch == '\'') || (ch == '\"')) {
							name = name.substring(0, len - 1);
						}
					}
				}
			}
			if ((name == null) || (name.length() == 0)) {
				name = noun.getEmailAddress();
			}
			// The cleaned name is written back onto the noun before the existence check, so
			// modifyNoun and the insert both use it.
			noun.setName(name);
			checkRequired(noun.getID());
			// Existing people get their db id appended and are updated only when modify is set.
			if (nounExists(noun.getID(), Person.class.getName(), Id)) {				
				if (modify) {
					modifyNoun(noun.getID(), noun);
				}
				return;
			}
			int newID = -1;
			newID = addToInventory(
				noun,
				Person.class.getName());
			// The person is new, add it.
			addPersonSql.setInt(1, newID);
			addPersonSql.setString(2, noun.getName());
			addPersonSql.setString(3, noun.getEmailAddress());
			addPersonSql.setString(4, noun.getID());
			Date dt = noun.getExpires();
			if (dt != null) {
				addPersonSql.setTimestamp(5, new Timestamp(dt.getTime()));
			} else {
				addPersonSql.setNull(5, Types.TIMESTAMP);
			}
			addPersonSql.executeUpdate();

			if (Id == null) {
				throw new DataStoreException("AddPerson - Invalid output parameter.", null);
			}
			Id.append(newID);
		} catch (SQLException ex) {
			throw new DataStoreException("error adding person", ex);
		}
	}

	/**
	 * Add a SD_Document noun to persistent store. This method adds a SD_Document if it does not exist.
	 */
	void addNoun(SD_Document Noun, StringBuffer Id) throws DataStoreException {
		try {
			// No checkRequired here: a null ID makes nounExists return false, and the insert then
			// writes the unquoted keyword null for the name.
			if (nounExists(Noun.getID(), SD_Document.class.getName(), Id)) {				
				return;
			}
			int newID;
			newID = addToInventory(Noun, SD_Document.class.getName());
			StringBuffer query = new StringBuffer();
			// Built as text: the inventory id and the quoted document URL.
			query.append("insert into documents values (");
			query.append(newID);
			query.append(" , ");
			query.append(createColumnString(Noun.getID()));
			query.append(" )");
			mConnectionActor.executeUpdate(query.toString());
			if (Id == null) {
				throw new DataStoreException("AddDocument: the output parameter is null.", null);
			}
			Id.append(newID);
		} catch (SQLException sqle) {
			throw new DataStoreException("Error during AddDocument", sqle);
		}
	}
    /**
     * Add the input relation to the database if it doesn't already exist
     */
	void addRelation(BaseRelation rel) throws DataStoreException {
		try {
		// Duplicates are found by source db id, target db id and relation type, so the same triple
		// is stored once by this method.
		if (doesRelationExist(rel)) {
			return;
		}
		// Source and target URL IDs are turned into db ids by the query actor, and noun types into
		// type ids by mNounLookup.
		addRelationSql.setInt(1, mJDBCQueryActor.getDBID(rel.getSourceNounID(), rel.getSourceNounType()));
		addRelationSql.setInt(2, mNounLookup.getIDFromClassName(rel.getSourceNounType()));
		addRelationSql.setInt(3, mJDBCQueryActor.getDBID(rel.getTargetNounID(), rel.getTargetNounType()));
		addRelationSql.setInt(4, mNounLookup.getIDFromClassName(rel.getTargetNounType()));
		// The relation type comes from the relation's runtime class name, so each relation
		// subclass maps to its own type id.
		addRelationSql.setInt(5, mRelationLookup.getClassIDFromName(rel.getClass().getName()));
		addRelationSql.executeUpdate();
		} catch (SQLException ex) {
			throw new DataStoreException("Error Adding Relation", ex);
		}
	}

	/**
	 * Add the input relation between the given db ids if it doesn't already exist
	 */
	void addRelation(BaseRelation rel, int SourceID, int TargetID) throws DataStoreException {
		try {
			// Same as addRelation(BaseRelation), but the caller already holds the db ids, so no
			// URL lookups are made.
			if( doesRelationExist(rel, SourceID, TargetID)){
				return;
			}
			int nSourceNounId = SourceID;
			int nSourceNounType = mNounLookup.getIDFromClassName(rel.getSourceNounType());
			int nTargetNounId = TargetID;
			int nTargetNounType = mNounLookup.getIDFromClassName(rel.getTargetNounType());
			addRelationSql.setInt(1, nSourceNounId);
			addRelationSql.setInt(2, nSourceNounType);
			addRelationSql.setInt(3, nTargetNounId);
			addRelationSql.setInt(4, nTargetNounType);
			addRelationSql.setInt(5, mRelationLookup.getClassIDFromName(rel.getClass().getName()));
			addRelationSql.executeUpdate();			
			
		} catch (SQLException ex) {
			throw new DataStoreException("Error Adding Relation", ex);
		}
	}

     /**
	  * Add a conversation relation.
	  * @param msgNoun
	  * @return The ID of the added conversation, or DB id of an existing one if that currently exists.
	  * @throws DataStoreException
	  */
	int addToConversation(MailMessage msgNoun) throws DataStoreException {
		int nRet = -1;
		try {
			// The message topic is the conversation key, matched against conversations.name and
			// used as the new conversation's ID and name.
			String convID = msgNoun.getTopic();
			int nDBID = -1;
			// See if a conversation like this already exists.
			// if it does, use it.
			StringBuffer NounId = new StringBuffer("");
			if (nounExists(convID, Conversation.class.getName(), NounId)) {			
				// nounExists appends the id before returning true, so an empty buffer here means
				// the lookup failed to report it.
				if (NounId.length() == 0) {
					mLog.error("error happend while getting the conversation id. ");
					throw new DataStoreException("error happend while getting the conversation id. ", null);
				}
				nDBID = Integer.parseInt(NounId.toString());
				Date dt = msgNoun.getDate();
				if (dt != null) {
					// Loads the stored conversation so its last message date can be compared with
					// this message's date.
					Conversation cnv =
						(Conversation) mJDBCQueryActor.getNoun(nDBID,"CONVERSATIONS");
					// Moves last_message_date forward only when this message is newer; an older or
					// equal date leaves the row unchanged.
					if (cnv.getLastMessageDate().compareTo(dt) < 0) {
						// Update the last message date.
						cnv.setLastMessageDate(dt);
						updateNoun(cnv, nDBID);
					}
				}
				nRet = nDBID;
			}else{
				Conversation cnv = new Conversation();
				cnv.setID(convID);
				cnv.setName(convID);
				// The returned value for a new conversation is its inventory id.
				nRet = addToInventory(cnv, Conversation.class.getName());
				addConversationSql.setInt(1, nRet);
				addConversationSql.setString(2, convID);
				Date dt = msgNoun.getDate();
				// A message without a date starts the conversation at the current time.
				if (dt == null) {
					dt = new Date();
				}
				addConversationSql.setTimestamp(3, new Timestamp(dt.getTime()));
				// Expires comes from the freshly built Conversation object, not from the message.
				dt = cnv.getExpires();
				if(dt != null){
					addConversationSql.setTimestamp(4, new Timestamp(dt.getTime()));
				}else {
					addConversationSql.setNull(4, Types.TIMESTAMP );
				}
				addConversationSql.executeUpdate();	
			}	
		} catch (SQLException ex) {
			throw new DataStoreException("Error adding conversation relation", ex);
		}
		return nRet;
	}


	/**
	 * Add the object to the inventory table and
	 * returns the generated ID to be used by the application.
	 */
	private int addToInventory(BaseNoun Noun, String Class)
		throws SQLException, DataStoreException {
		ResultSet res = null;
		try {
			// Set the parameters and execute query for inventory update.
			// capture the generated inventory dbid.
			addToInventorySql.setInt(1, mNounLookup.getIDFromClassName(Class));
			addToInventorySql.executeUpdate();

			// IDENTITY() returns the id generated by the inventory insert, which becomes the
			// noun's db id.
			res = mConnectionActor.executeQuery("call IDENTITY()");
			if (!res.next()) {
				throw new DataStoreException("Could not get DBID!", null);
			}			
			return (res.getInt(1));
		} finally {
			// The finally block closes the result set whether the id was read or an exception was
			// thrown.
			try {
				if (res != null) {
					res.close();
				}
			} catch (SQLException e) {
				mLog.warn("SQL Exception shutting down statement");
			}
			res = null;
		}
	}

	/**
	 * Checks that a required value is present.
	 */
	private void checkRequired(String value) throws DataStoreException {
		if (value == null) {
			throw new DataStoreException("Required field missing", null);
		}
	}

	/**
	 * Creates a sql insert value out of number.
	 */
	private String createColumnNumber(Number num) {
		// Null becomes the unquoted SQL keyword null; otherwise toString is used, e.g. Long 42
		// gives 42.
		if (num == null) {
			return "null";
		}
		return (num.toString());
	}

	/**
	 * Creates a sql insert value out of input string.
	 */
	private String createColumnString(String column) {
		// Null becomes unquoted null; otherwise the text is escaped by SQLUtils.escapeString and
		// wrapped in single quotes, e.g. abc gives 'abc'.
		if (column == null) {
			return "null";
		}
		StringBuffer result = new StringBuffer();
		result.append("'");
		result.append(SQLUtils.escapeString(column));
		result.append("'");
		return result.toString();
	}

	/**
	 * Creates a sql insert value out of date.
	 */
	private String createColumnTimestamp(Date date) {
		if (date == null) {
			return "null";
		}
		// Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form, which is then wrapped
		// in quotes.
		Timestamp ts = new Timestamp(date.getTime());
		StringBuffer result = new StringBuffer();
		result.append("'");
		result.append(ts.toString());
		result.append("'");
		return result.toString();
	}

	/**
	 * Deletes a noun and relations to it from the data store
	 */
	void deleteOnId(int dbid, int nountypeid)
		throws DataStoreException {
		try {
			// Pauses briefly before each delete, including each recursive attachment delete.
			yieldCPU();
			// The branch is chosen by comparing nountypeid with looked-up type ids; a type
			// matching none of the branches deletes nothing.
			if (nountypeid == mNounLookup.getIDFromClassName(MailMessage.class.getName())){
				int message_id = dbid;
				// Each attachment of the message is removed: its attachment relation row first,
				// then the file itself through the FileInstance branch.
				StringBuffer query = new StringBuffer("select TARGET_ATTACHMENT_ID from ATTACHMENTRELATIONS where SOURCE_MESSAGE_ID = ");
				query.append(message_id);
				ResultSet res = mConnectionActor.executeQuery(query.toString());
				while (res.next()){
					int att_id = res.getInt(1);
					query = new StringBuffer("delete from ATTACHMENTRELATIONS where TARGET_ATTACHMENT_ID = ");
					query.append(att_id);
					mConnectionActor.executeUpdate(query.toString());
					deleteOnId(att_id, mNounLookup.getIDFromClassName(FileInstance.class.getName()));
				}
				// Message text, then the message row, then the inventory row, all keyed by the
				// message's db id.
				query = new StringBuffer("delete from Message_Text where message_id = ");
				query.append(message_id);
				mConnectionActor.executeUpdate(query.toString());
				query = new StringBuffer("delete from MailMessages where id = ");
				query.append(message_id);
				mConnectionActor.executeUpdate(query.toString());

				query = new StringBuffer("delete from inventory where dbid = ");
				query.append(message_id);
				mConnectionActor.executeUpdate(query.toString());
			}else if (nountypeid == mNounLookup.getIDFromClassName(Person.class.getName())){
				// A person's row, the relations that target it, and its inventory row are removed;
				// relations where it is the source stay.
				StringBuffer query = new StringBuffer("delete from people where id = ");
				query.append(dbid);
				mConnectionActor.executeUpdate(query.toString());

				query = new StringBuffer("delete from relations where target_noun_id = ");
				query.append(dbid);
				mConnectionActor.executeUpdate(query.toString());

				query = new StringBuffer("delete from inventory where dbid = ");
				query.append(dbid);
				mConnectionActor.executeUpdate(query.toString());
			}else if (nountypeid == mNounLookup.getIDFromClassName(FileInstance.class.getName())){
				// A file's row, its docrelations in either direction, its attachment rows and its
				// inventory row are removed.
				StringBuffer query = new StringBuffer("delete from FileInstances where id = ");
				query.append(dbid);
				mConnectionActor.executeUpdate(query.toString());

				query = new StringBuffer("delete from docrelations where target_noun_id = ");
				query.append(dbid);
				query.append(" or source_noun_id = ");
				query.append(dbid);
				mConnectionActor.executeUpdate(query.toString());

				query = new StringBuffer("delete from ATTACHMENTRELATIONS where TARGET_ATTACHMENT_ID = ");
				query.append(dbid);
				mConnectionActor.executeUpdate(query.toString());

				query = new StringBuffer("delete from inventory where dbid = ");
				query.append(dbid);
				mConnectionActor.executeUpdate(query.toString());			
			}else if (nountypeid == mNounLookup.getIDFromClassName(MailFolder.class.getName())){
				throw new DataStoreException("MailFolder deletion is not implemented.", null);
			}
		} catch (SQLException ex) {
			// Both exception kinds are wrapped with the dbid, so a failure inside a recursive
			// attachment delete gets wrapped once per level.
			throw new DataStoreException("Delete noun of dbid " + dbid + "failed. ", ex);
		}catch (DataStoreException ex) {
			throw new DataStoreException("Delete noun of dbid " + dbid + "failed.", ex);
		}
	}
	/**
	 * Deletes a noun and relations to it from the data store
	 */
	void deleteOnUrl(String url, String NounType)
		throws DataStoreException {
		try {
			yieldCPU();
			int dbid = -1;
			ResultSet res = null;
			// Only files, messages and people are resolved by URL; any other type returns without
			// deleting.
			if (NounType.equals(FileInstance.class.getName())){
				StringBuffer query = new StringBuffer("select id from FileInstances where url_id = ");
				query.append(createColumnString(url));
				res = mConnectionActor.executeQuery(query.toString());
			}else if (NounType.equals(MailMessage.class.getName())){
				StringBuffer query = new StringBuffer("select id from MailMessages where url_id = ");
				query.append(createColumnString(url));
				res = mConnectionActor.executeQuery(query.toString());
			}else if (NounType.equals(Person.class.getName())){
				StringBuffer query = new StringBuffer("select id from People where url_id = ");
				query.append(createColumnString(url));
				res = mConnectionActor.executeQuery(query.toString());
			}else{
				return;
			}
			// Only the first row matching the URL is deleted.
			if (res.next()){
				dbid = res.getInt(1);
				deleteOnId(dbid, mNounLookup.getIDFromClassName(NounType));
			}
		} catch (SQLException ex) {
			throw new DataStoreException("Delete noun of url " + url + "failed. ", ex);
		}catch (DataStoreException ex) {
			throw new DataStoreException("Delete noun of url " + url + "failed.", ex);
		}
	}
	/**
	 * Utility method to determine if the specified relation already exists in the
	 * storage.
	 */
	private boolean doesRelationExist(BaseRelation rel) throws SQLException, DataStoreException {
		ResultSet rs = null;		
		boolean retValue;
		try {	
			// Both URL IDs are resolved to db ids before the shared lookup runs.
			getRelationSql.setInt(1,mJDBCQueryActor.getDBID(rel.getSourceNounID(), rel.getSourceNounType()));
			getRelationSql.setInt(2,mJDBCQueryActor.getDBID(rel.getTargetNounID(), rel.getTargetNounType()));		
			getRelationSql.setInt(3, mRelationLookup.getClassIDFromName(rel.getClass().getName()));
			rs = getRelationSql.executeQuery();
			// Any matching row counts; the row contents are not read.
			if( rs.next() ){
				retValue = true;
			} else {
				retValue = false;			
			}            			
		} finally {
			try{
				if(rs != null)
					rs.close();
			}catch(SQLException ex){
				mLog.warn("Exception during cleanup", ex);
			}
			rs = null;
		}
		return retValue;
	}
	/**
	 * Determines if a relation between the given db ids already exists in the storage.
	 */
	private boolean doesRelationExist(BaseRelation rel, int sourceDBID, int targetDBID) throws SQLException, DataStoreException {
		ResultSet rs = null;	

		boolean retValue;
		try {	
			// Same check with db ids already known, so no URL resolution happens.
			getRelationSql.setInt(1,sourceDBID);
			getRelationSql.setInt(2,targetDBID);
			getRelationSql.setInt(3, mRelationLookup.getClassIDFromName(rel.getClass().getName()));
			rs = getRelationSql.executeQuery();
			if( rs.next() ){
				retValue = true;
			} else {
				retValue = false;			
			}            			
		} finally {
			try{
				if(rs != null)
					rs.close();
			}catch(SQLException ex){
				mLog.warn("Exception during cleanup", ex);
			}
			rs = null;
		}
		return retValue;
	}
	/**
	 * Implementation of modify Noun that accepts an ID and tries to modify that db object.
	 */
	public void modifyNoun(String urlID, BaseNoun noun)throws DataStoreException {
		
		int timestampLen = 20;
		PreparedStatement statement = null;
		StringBuffer buffer = null;
		boolean appenderRequired = false;
		
		// Builds one UPDATE that sets only the non-null fields, joined by " , " under
		// appenderRequired; e.g. a Person with name Ann and no email or expires gives: update
		// PEOPLE set NAME = 'Ann' where URL_ID = the quoted urlID.
		if(noun instanceof Person){
			Person person = (Person)noun;
			buffer = new StringBuffer("update PEOPLE set ");
			if(person.getName() != null){
				buffer.append("NAME = ");
				buffer.append(createColumnString(person.getName()));
				appenderRequired = true;							
			}
			if(person.getEmailAddress() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("EMAIL = ");
				buffer.append(createColumnString(person.getEmailAddress()));
				appenderRequired = true;
			}
			if(person.getExpires() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("EXPIRES = ");
				buffer.append(createColumnTimestamp(person.getExpires()));
				appenderRequired = true;
			}
			buffer.append(" where URL_ID = ");
			buffer.append(createColumnString(urlID));
		} else if( noun instanceof FileInstance){
			FileInstance fileInstanceNoun = (FileInstance)noun;
			buffer = new StringBuffer("update FILEINSTANCES set ");
			// URL_ID can be set from the noun's own ID while the row is found by urlID, so the two
			// may differ.
			if(fileInstanceNoun.getID() != null){
				buffer.append("URL_ID = ");
				buffer.append(createColumnString(fileInstanceNoun.getID()));
				appenderRequired = true;							
			}
			if(fileInstanceNoun.getName() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("NAME = ");
				buffer.append(createColumnString(fileInstanceNoun.getName()));
				appenderRequired = true;
			}
			if(fileInstanceNoun.getPath() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("PATH = ");
				buffer.append(createColumnString(fileInstanceNoun.getPath()));
				appenderRequired = true;
			}
			if(fileInstanceNoun.getCreationDate() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("CREATION_DATE = ");
				buffer.append(createColumnTimestamp(fileInstanceNoun.getCreationDate()));
				appenderRequired = true;
			}
			if(fileInstanceNoun.getLastModified() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("LAST_MODIFIED = ");
				buffer.append(createColumnTimestamp(fileInstanceNoun.getLastModified()));
				appenderRequired = true;
			}
			Long size = fileInstanceNoun.getSize();
			// The same size rule as the insert applies: for the URL type compared here, SIZE is
			// not updated.
			if( (size != null) && !"entourage_file:/".equals(URLGenerator.determineURLType(fileInstanceNoun.getID())) ){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("SIZE = ");
				buffer.append(createColumnNumber(size));
				appenderRequired = true;
			}
			Long physicalSize = fileInstanceNoun.getPhysicalSize();
			if( physicalSize != null ){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("PHYSICAL_SIZE = ");
				buffer.append(createColumnNumber(physicalSize));
				appenderRequired = true;
			}
			if(fileInstanceNoun.getTitle() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("TITLE = ");
				buffer.append(createColumnString(fileInstanceNoun.getTitle()));
				appenderRequired = true;
			}
			if(fileInstanceNoun.getAuthor() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("AUTHOR = ");
				buffer.append(createColumnString(fileInstanceNoun.getAuthor()));
				appenderRequired = true;
			}
			if(fileInstanceNoun.getCreator() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("CREATOR = ");
				buffer.append(createColumnNumber(fileInstanceNoun.getCreator()));
				appenderRequired = true;
			}
			if(fileInstanceNoun.getFileType() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("FILETYPE = ");
				buffer.append(createColumnNumber(fileInstanceNoun.getFileType()));
				appenderRequired = true;
			}
			if(fileInstanceNoun.getChecksum() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("CHECKSUM = ");
				buffer.append(createColumnNumber(fileInstanceNoun.getChecksum()));
				appenderRequired = true;
			}
			if(fileInstanceNoun.getExpires() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("EXPIRES = ");
				buffer.append(createColumnTimestamp(fileInstanceNoun.getExpires()));
				appenderRequired = true;
			}
			buffer.append(" where URL_ID = ");
			buffer.append(createColumnString(urlID));
		} else if (noun instanceof MailMessage ){
			MailMessage msgNoun = (MailMessage)noun;
			buffer = new StringBuffer("update MAILMESSAGES set ");
			if(msgNoun.getID() != null){
				buffer.append("URL_ID = ");
				buffer.append(createColumnString(msgNoun.getID()));
				appenderRequired = true;							
			}
			if(msgNoun.getName() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("NAME = ");
				buffer.append(createColumnString(msgNoun.getName()));
				appenderRequired = true;
			}
			if(msgNoun.getDate() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("DATE = ");
				buffer.append(createColumnTimestamp(msgNoun.getDate()));
				appenderRequired = true;
			}
			if(msgNoun.getTopic() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("TOPIC = ");
				buffer.append(createColumnString(msgNoun.getTopic()));
				appenderRequired = true;
			}
			if(msgNoun.getSubject() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("SUBJECT = ");
				buffer.append(createColumnString(msgNoun.getSubject()));
				appenderRequired = true;
			}
			if(msgNoun.getContainerID() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("CONTAINER_ID = ");
				// The container must already be in mMsgStoreLookup; an unknown one throws before
				// any SQL runs.
				Integer idValue = mMsgStoreLookup.getIDFromContainerID(msgNoun.getContainerID());
				if(idValue == null)	throw new DataStoreException("Modify a non-existent mail message!", null);
				else buffer.append(idValue.intValue());
				appenderRequired = true;
			}
			if(msgNoun.getBeenRead() != null){
				// Read status becomes 1 or 0, the same encoding as the insert.
				Integer readStatus = new Integer(
							msgNoun.getBeenRead().equals(new Boolean(true)) ? 1 : 0);
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("BEENREAD = ");
				buffer.append(createColumnNumber(readStatus));
				appenderRequired = true;
			}
			if(msgNoun.getSender() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("SENDER = ");
				buffer.append(createColumnString(msgNoun.getSender()));
				appenderRequired = true;
			}
			if(msgNoun.getDigest() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("DIGEST = ");
				buffer.append(createColumnString(msgNoun.getDigest()));
				appenderRequired = true;
			}
			if(msgNoun.getSize() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("SIZE = ");
				buffer.append(createColumnNumber(msgNoun.getSize()));
				appenderRequired = true;
			}
			if(msgNoun.getStatus() != null){
				if(appenderRequired){
					buffer.append(" , ");
				}
				buffer.append("STATUS = ");
				buffer.append(createColumnString(msgNoun.getStatus()));
				appenderRequired = true;
			}
			buffer.append(" where URL_ID = ");
			buffer.append(createColumnString(urlID));
		} else {
			// Only Person, FileInstance and MailMessage can be modified.
			throw new DataStoreException("Updating this noun type not supported.", null);
		}
		try{
			// With no non-null field the text would lack any assignment, so nothing is executed
			// and the call succeeds silently.
			if( appenderRequired ){
				mConnectionActor.executeUpdate(buffer.toString());
			}
		} catch( SQLException ex ){
			throw new DataStoreException("Error updating noun", ex);
		}
	}

	/**
	 * Evaluates wether a noun exists in persistent store. The existence is decided
	 * based on the URLString ID.
	 */
	boolean nounExists(BaseNoun Noun) throws DataStoreException {
		// Uses the noun's own URL ID as the key.
		return nounExists(Noun.getID(), Noun);
	}

	/**
	 * Evaluates wether a noun exists in persistent store. The existence is decided
	 * based on the URLString ID.
	 */
	boolean nounExists(String ID, BaseNoun Noun) throws DataStoreException {
		// Only five noun types are recognised; others, SD_Document included, throw.
		if (Noun instanceof MailFolder) {
			return nounExists(ID, MailFolder.class.getName());
		} else if (Noun instanceof Person) {
			return nounExists(ID, Person.class.getName());
		} else if (Noun instanceof FileInstance) {
			return nounExists(ID, FileInstance.class.getName());
		} else if (Noun instanceof MailMessage) {
			return nounExists(ID, MailMessage.class.getName());
		} else if (Noun instanceof Conversation) {
			return nounExists(ID, Conversation.class.getName());
		}
		throw new DataStoreException("Unknown noun type, ID " + Noun.getID(), null);
	}

	/**
	 * Evaluates wether the noun exists in persistent store. The existence is decided
	 * based on the ID.
	 */
	boolean nounExists(String ID, String Type) throws DataStoreException {
		ResultSet res = null;
		// A null ID counts as not existing; an unrecognised Type also returns false.
		if (ID == null) {
			return false;
		}
		try {
			if (Type.equals(Person.class.getName())) {
				try {
					personExistsQuery.setString(1, ID);
					res = personExistsQuery.executeQuery();
					if (res.next()) {
						return true;
					} else {
						return false;
					}
				} finally {
					if (res != null) {
						res.close();
					}
					res = null;
				}
			} else if (Type.equals(FileInstance.class.getName())) {
				try {
					fileExistsQuery.setString(1, ID);
					res = fileExistsQuery.executeQuery();
					if (res.next()) {
						return true;
					} else {
						return false;
					}
				} finally {
					if (res != null) {
						res.close();
					}
					res = null;
				}
			} else if (Type.equals(MailMessage.class.getName())) {
				try {
					mailExistsQuery.setString(1, ID);
					res = mailExistsQuery.executeQuery();
					if (res.next()) {
						return true;
					} else {
						return false;
					}
				} finally {
					if (res != null) {
						res.close();
					}
					res = null;
				} // end of else if
			} else if (Type.equals(Conversation.class.getName())) {
				try {
					conversationExistsQuery.setString(1, ID);
					res = conversationExistsQuery.executeQuery();
					if (res.next()) {
						return true;
					} else {
						return false;
					}
				} finally {
					if (res != null) {
						res.close();
					}
					res = null;
				} //end of else if
			} else if (Type.equals(MailFolder.class.getName())) {
				try {
					mailFolderExistsQuery.setString(1, ID);
					res = mailFolderExistsQuery.executeQuery();
					if (res.next()) {
						return true;
					} else {
						return false;
					}
				} finally {
					if (res != null) {
						res.close();
					}
					res = null;
				}
			} //end of else if
			return false;
		} catch (SQLException ex) {
			throw new DataStoreException("Cannot check noun existence for " + ID, ex);
		}
	}

	/**
	 * Evaluates wether the noun exists in persistent store. The existence is decided
	 * based on the ID. The db id of an existing noun is appended to Id.
	 */
	boolean nounExists(String ID, String Type, StringBuffer Id)
		throws DataStoreException {
		ResultSet res = null;
		// Works like nounExists(String, String) and also handles SD_Document; on a match it
		// appends the row's first column, the db id, to Id.
		if (ID == null) {
			return false;
		}
		try {
			if (Type.equals(Conversation.class.getName())) {
				conversationExistsQuery.setString(1, ID);
				try {
					res = conversationExistsQuery.executeQuery();
					if (res.next()) {
						// The output buffer is needed only on a match; a miss with a null Id just
						// returns false.
						if (Id == null) {
							throw new DataStoreException("the output parameter is null.",new Exception());
						}
						Id.append(res.getInt(1));
						return true;
					} else {
						return false;
					}
				} finally {
					if (res != null) {
						res.close();
					}
					res = null;
				}
			} else if (Type.equals(Person.class.getName())) {
				try {
					personExistsQuery.setString(1, ID);
					res = personExistsQuery.executeQuery();
					if (res.next()) {
						if (Id == null) {
							throw new DataStoreException("the output parameter is null.",new Exception());
						}
						Id.append(res.getInt(1));
						return true;
					} else {
						return false;
					}
				} finally {
					if (res != null) {
						res.close();
					}
					res = null;
				} 
			} else if (Type.equals(FileInstance.class.getName())) {
				try {
					fileExistsQuery.setString(1, ID);
					res = fileExistsQuery.executeQuery();
					if (res.next()) {
						if (Id == null) {
							throw new DataStoreException("the output parameter is null.",new Exception());
						}
						Id.append(res.getInt(1));
						return true;
					} else {
						return false;
					}
				} finally {
					if (res != null) {
						res.close();
					}
					res = null;
				}
			} else if (Type.equals(MailMessage.class.getName())) {
				try {
					mailExistsQuery.setString(1, ID);
					res = mailExistsQuery.executeQuery();
					if (res.next()) {
						if (Id == null) {
							throw new DataStoreException("the output parameter is null.",new Exception());
						}
						Id.append(res.getInt(1));
						return true;
					} else {
						return false;
					}
				} finally {
					if (res != null) {
						res.close();
					}
					res = null;
				} // end of else if
			} else if (Type.equals(SD_Document.class.getName())) {
				documentExistsQuery.setString(1, ID);
				try {
					res = documentExistsQuery.executeQuery();
					if (res.next()) {
						if (Id == null) {
							throw new DataStoreException("the output parameter is null.",new Exception());
						}
						Id.append(res.getInt(1));
						return true;
					} else {
						return false;
					}
				} finally {
					if (res != null) {
						res.close();
					}
					res = null;
				}
			} else if (Type.equals(MailFolder.class.getName())) {
				try {
					mailFolderExistsQuery.setString(1, ID);
					res = mailFolderExistsQuery.executeQuery();
					if (res.next()) {
						if (Id == null) {
							throw new DataStoreException("the output parameter is null.",new Exception());
						}
						Id.append(res.getInt(1));
						return true;
					} else {
						return false;
					}
				} finally {
					if (res != null) {
						res.close();
					}
					res = null;
				}
			}
			return false;
		} catch (SQLException ex) {
			throw new DataStoreException("Cannot check noun existence for " + ID, ex);
		}
   	}

	/**
	 * Prepares Sql Statements.
	 */
	private void prepareSqlStatement() throws DataStoreException{
		try {
			addConversationSql = mConnectionActor.prepareStatement(
				"insert into conversations values (?,?,?,?)");
			// FILEINSTANCES and MAILMESSAGES take 14 values each, matching the setter indexes 1 to
			// 14 in the add methods.
			addFileInstanceSql = mConnectionActor.prepareStatement(
			"insert into FILEINSTANCES values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				// PEOPLE takes 5 values and MAILFOLDERS 6, matching addNoun(Person) and
				// addNoun(MailFolder).
				addPersonSql = mConnectionActor.prepareStatement(
				"insert into PEOPLE values (?, ?, ?, ?,?)");
			addMailMessageSql = mConnectionActor.prepareStatement(
				"insert into MAILMESSAGES values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			addMailFolderSql = mConnectionActor.prepareStatement(
				"insert into MAILFOLDERS values(?,?,?,?,?,?)");
			personExistsQuery = mConnectionActor.prepareStatement(
				"select * from people where URL_ID= ? ");
			mailExistsQuery = mConnectionActor.prepareStatement(
				"select * from mailmessages where URL_ID = ? ");
			fileExistsQuery = mConnectionActor.prepareStatement(
				"select * from fileinstances where URL_ID = ? ");
			// Conversations are keyed by name, which addToConversation fills with the topic.
			conversationExistsQuery = mConnectionActor.prepareStatement(
				"select * from conversations where name = ? ");
			mailFolderExistsQuery = mConnectionActor.prepareStatement(
				"select * from mailfolders where URL_ID = ? ");
			// Documents are keyed by name, which addNoun(SD_Document) fills with the document URL.
			documentExistsQuery = mConnectionActor.prepareStatement(
				"select * from documents where name = ? ");
			// The leading null and now() are fixed; only the noun type is bound per call.
			addToInventorySql =
				mConnectionActor.prepareStatement(
					"insert into INVENTORY values (null,?,now())");
			// Text rows get a null first column and four bound values: text, length, a third value
			// and the message id.
			addTextSql =
				mConnectionActor.prepareStatement(
					"insert into MESSAGE_TEXT values (null,?,?,?,?)");

			addRelationSql = mConnectionActor.prepareStatement(
				"insert into RELATIONS values (null,?,?,?,?,?)");
			// Matches on source, target and relation type, but not on the noun type columns.
			getRelationSql = mConnectionActor.prepareStatement(
				"select * from RELATIONS where SOURCE_NOUN_ID = ? and TARGET_NOUN_ID = ? and RELATION_TYPE = ? ");
		} catch (SQLException sqle) {
			throw new DataStoreException("Failed to compile SQL statements !", sqle);
		}
	}
	/**
	 * Updates a noun as determined by derived type. Only Conversation is supported.
	 */
	private void updateNoun(BaseNoun anyNoun, int nDBID)throws DataStoreException{

		int timestampLen = 20;
		PreparedStatement statement = null;
		StringBuffer buffer = null;
		// Name and last_message_date are always written; EXPIRES only when set; the row is found
		// by db id rather than URL ID.
		if(anyNoun instanceof Conversation){
			Conversation cnv = (Conversation)anyNoun;
			buffer = new StringBuffer("update CONVERSATIONS set ");
			buffer.append("name = ");
			buffer.append(createColumnString(cnv.getName()));
			buffer.append(" , ");
			buffer.append("last_message_date = ");
			buffer.append(createColumnTimestamp(cnv.getLastMessageDate()));
			if(cnv.getExpires() != null){
				buffer.append(" , ");
				buffer.append("EXPIRES = ");
				buffer.append(createColumnTimestamp(cnv.getExpires()));
			}
			buffer.append(" where ID = ");
			buffer.append(nDBID);
		} else {
			throw new DataStoreException("Updating this noun type not supported.", null);
		}
		try{
			mConnectionActor.executeUpdate(buffer.toString());
		} catch( SQLException ex ){
			throw new DataStoreException("Error updating noun", ex);
		}
	}

	/**
	 * Yields CPU to other threads.
	 */
	private void yieldCPU() {
		try {
			// Sleeps one millisecond; an interrupt is logged and swallowed, so the caller carries
			// on.
			Thread.sleep(1);
		} catch (InterruptedException ex) {
			mLog.error(ex.toString());
		}
	}
}
