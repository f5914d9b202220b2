/*
 * Owns one JDBC connection to an embedded HSQLDB database kept in the persistence storage
 * directory, builds or rebuilds its schema, and hands the connection to the rest of the datastore
 * package. The constructor starts a DBInitThread, which connects, checks the table count and
 * schema version, drops and recreates everything when either is off, and then loads the noun-type,
 * relation-type and message-store lookups. getConnection blocks on mNotifyObject for up to 30
 * seconds until that thread sets the volatile init flags. Writers take turns through a boolean
 * write permit guarded by SyncLock: startTransaction takes it and endTransaction gives it back,
 * while checkpoint and shutdownDB take and release it themselves.
 */
package com.obnetia.sixdegrees.datastore;

import com.obnetia.SixDegreesException;
import com.obnetia.sixdegrees.preference.PersistenceManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Category;

class JDBCConnectionActor {

    /**
     * Written to the VERSIONS row named 'SCHEMA' when the schema is created and compared with
     * checkSchemaVersion at startup. Raising it makes the next startup drop and rebuild any
     * existing database.
     */
    public static final  int mSchemaVersion = 20;
    static final String mDriverClassName = "org.hsqldb.jdbcDriver";
    /**
     * establishConnection appends the storage directory's absolute path, a separator and
     * mDatabaseFileName to this prefix to form the file-mode database URL.
     */
    static final String mURLBase = "jdbc:hsqldb:";
    static final String mUserName = "sa";
    static final String mPassword = "";
   
    static final String mBaseDirPropertyName = "tomcat.home";
    static final String mDatabaseFileName = "SixDegrees";
    static Category mLog = Category.getInstance(JDBCConnectionActor.class.getName());

    private Object SyncLock = new Object();  // guards WriteLock in getWritePermit / releaseWriteLock.
    /**
     * True while one thread holds the write permit. It is read and written only inside
     * synchronized(SyncLock).
     */
    private boolean WriteLock = false;
    /**
     * These three lookups are filled from NOUN_TYPES, RELATION_TYPES and MSG_STORE_INVENTORY at
     * the end of every initDB run. The message-store lookup comes from a shared getter instead of
     * being created per actor.
     */
    private NounTypeLookup mNounLookup = new NounTypeLookup();
    private RelationTypeLookup mRelationLookup = new RelationTypeLookup();
    private MsgStoreLookup mMsgStoreLookup = MsgStoreLookup.getMsgStoreLookup();
    /**
     * Stays null until the init thread's establishConnection returns. Callers outside
     * initialization should reach it through getConnection, which waits for init to finish.
     */
    private Connection mConnection = null;
    /**
     * Both flags are volatile because DBInitThread writes them while caller threads read them
     * outside any lock. mInitComplete is set on success and on handled failure alike, and
     * mInitSucceeded only means something once mInitComplete is true.
     */
    private volatile boolean mInitComplete = false;
    private volatile boolean mInitSucceeded = false;
    /**
     * Holds the cause of a handled init failure. getConnection attaches it as the source of its
     * InvalidConnectionException.
     */
    private SixDegreesException mInitException = null;
    /**
     * getConnection waits on this monitor. DBInitThread calls notifyAll on it in a finally block,
     * so waiters wake however init ends.
     */
    private Object mNotifyObject = new Object();
    /**
     * In milliseconds, so getConnection waits at most 30 seconds for initialization.
     */
    final static int mTimeoutInterval = 30000;
    /**
     * These static Class fields are filled lazily by registerNounTypes and registerRelationTypes
     * on first use. They keep their values for later rebuilds in the same JVM.
     */
    static Class mailFolderClass;
    static Class personClass;
    static Class fileInstanceClass;
    static Class mailMessageClass;
    static Class conversationClass;
    static Class documentClass;
    static Class hasPeopleClass;
    static Class hasDocumentClass;
    static Class hasInstanceClass;
    static Class hasRevisionClass;
    static Class hasRenditionClass;

    /**
     * Constructs a database connection actor.  The connection is opened and
     * the database schema is initialized on a separate background thread;
     * getConnection() waits for that initialization to finish.
     */
    JDBCConnectionActor() throws DataStoreException {
        // Field initializers have already run by this point, so the thread sees the lookups and
        // mNotifyObject in place. The constructor returns without waiting for the database.
        Thread T = new DBInitThread(this);
        T.start();
    }

    private void addNounType(Class nounClass, String tableName)
    throws DataStoreException {
        // Builds an insert with a null ID so the identity column assigns the next number. For
        // example, the mail-folder class yields values(null, '<class name>', 'MAILFOLDERS').
        // Because of unique(CLASS_NAME, TABLE_NAME), inserting the same pair twice fails through
        // doUpdate.
        StringBuffer SQL = new StringBuffer();

        SQL.append("insert into ");
        SQL.append("NOUN_TYPES ");
        SQL.append("values(null, ");
        SQL.append("'");
        SQL.append(nounClass.getName());
        SQL.append("', ");
        SQL.append("'");
        SQL.append(tableName);
        SQL.append("')");
        doUpdate(SQL.toString());
    }

    private void addRelationType(Class relationClass)
    throws DataStoreException {
        // Same as addNounType but for RELATION_TYPES. Its unique(CLASS_NAME) rejects a second row
        // for the same class.
        doUpdate("insert into " +
            "RELATION_TYPES " +
            "values(null, " +
            "'" + relationClass.getName() + "')");
    }

    private int checkSchemaVersion() {
        // Returns 0 when the VERSIONS table is missing (the SQLException path) or has no 'SCHEMA'
        // row. Since 0 never equals mSchemaVersion, a database without the table is always
        // rebuilt.
        int version = 0;

        try {
            Statement stmt = mConnection.createStatement();
            ResultSet rs = stmt.executeQuery("select VERSION from VERSIONS "
                + "where NAME = 'SCHEMA'");
            while (rs.next()) {
                version = rs.getInt(1);
            }
        }
        catch (SQLException se) {
            version = 0;
        }
        return version;
    }

    /**
     * Performs an explicit database checkpoint while holding the write lock.
     */
    void checkpoint() throws SixDegreesException, SQLException {
        // Holding the permit keeps the checkpoint from running inside another thread's
        // transaction. The permit is not reentrant, so a thread already inside startTransaction
        // would wait here forever. The finally block releases it even if the checkpoint fails.
        getWritePermit();

        try {
            executeUpdate("CHECKPOINT");
        }
        finally {
            releaseWriteLock();
        }
    }

    static Class classForName(String className) {
        // A missing class becomes a NoClassDefFoundError, which DBInitThread's catch blocks do not
        // handle. In that case mInitComplete stays false and getConnection callers end with a
        // timeout.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Closes the database connection.
     */
    void closeConnection() throws SQLException {
        // Uses the field directly, not getConnection, so it does not wait for initialization.
        mConnection.close();
    }

    void commitTransaction() throws DataStoreException {
        // Does not release the write permit; endTransaction does that. The usual order is
        // startTransaction, then updates, then commitTransaction or rollbackTransaction, then
        // endTransaction.
        try {
            getConnection().commit();
        } catch(SQLException se) {
            // An SQLException that DataStoreException.hasError recognizes becomes that specific
            // error. Anything else falls through to the generic badCommit error below.
            if (DataStoreException.hasError(se))
                throw DataStoreException.createError(null, se);

            // Every error in this class follows the same pattern: one bundle key is looked up with
            // a "  pkg" suffix for the first argument, passed bare as the second, and looked up
            // plain for the third.
            ResourceBundle RB = ResourceBundle.getBundle
                ("com.obnetia.cantina.ExceptionResources",
                Locale.getDefault());
            DataStoreException me = new DataStoreException
                (RB.getString("badCommit  pkg"),
                "badCommit",
                RB.getString("badCommit"));
            me.setSeverity(SixDegreesException.kSeverity_Error);
            me.setSourceException(se);
            throw me;
        }
    }

    private void createAttachmentRelationTable() throws DataStoreException {
        // Links a message's inventory row to an attachment's inventory row. Both columns reference
        // INVENTORY, so this table has to be created after it.
        StringBuffer SQL = new StringBuffer();
        SQL.append("create cached table ");
        SQL.append("ATTACHMENTRELATIONS (");
        SQL.append("ID integer identity, ");
        SQL.append("SOURCE_MESSAGE_ID integer not null, ");
        SQL.append("TARGET_ATTACHMENT_ID integer not null, ");
        SQL.append("foreign key(SOURCE_MESSAGE_ID) references INVENTORY(DBID), ");
        SQL.append("foreign key(TARGET_ATTACHMENT_ID) references INVENTORY(DBID))");
        doUpdate(SQL.toString());
    }

    private void createConversationTable() throws DataStoreException {
        // ID is not an identity column. Each conversation reuses the DBID of an INVENTORY row
        // created first, as do DOCUMENTS, FILEINSTANCES, MAILFOLDERS, PEOPLE and MAILMESSAGES.
        // "cached" tables are kept on disk by HSQLDB rather than held wholly in memory.
        StringBuffer SQL = new StringBuffer();

        SQL.append("create cached table ");
        SQL.append("CONVERSATIONS (");
        SQL.append("ID integer primary key, ");  ///ID is the primary key.
        SQL.append("name varchar not null, ");
        SQL.append("last_message_date timestamp not null, ");
        SQL.append("EXPIRES timestamp, ");
        SQL.append("foreign key(ID) references INVENTORY(DBID))");
        doUpdate(SQL.toString());
    }

    private void createDocumentRelationTable() throws DataStoreException {
        // Its RELATION_TYPE foreign key needs RELATION_TYPES to exist already, and both noun
        // columns point into INVENTORY.
        StringBuffer SQL = new StringBuffer();

        SQL.append("create cached table ");
        SQL.append("DOCRELATIONS (");
        SQL.append("ID integer identity, ");
        SQL.append("SOURCE_NOUN_ID integer not null, ");
        SQL.append("TARGET_NOUN_ID integer not null, ");
        SQL.append("RELATION_TYPE integer not null, ");
        SQL.append("foreign key(SOURCE_NOUN_ID) references INVENTORY(DBID), ");
        SQL.append("foreign key(TARGET_NOUN_ID) references INVENTORY(DBID), ");
        SQL.append("foreign key(RELATION_TYPE) references RELATION_TYPES(ID))");
        doUpdate(SQL.toString());
    }

    private void createDocumentTable() throws DataStoreException {
        StringBuffer SQL = new StringBuffer();

        SQL.append("create cached table ");
        SQL.append("DOCUMENTS (");
        SQL.append("ID integer primary key, ");
        SQL.append("name varchar not null,");
        SQL.append("foreign key(ID) references INVENTORY(DBID))");
        doUpdate(SQL.toString());
    }


    private void createFileInstanceTable() throws DataStoreException {
        // unique(URL_ID) keeps two file rows from sharing a URL id. createIndexes also adds a
        // separate index on that column.
        String sql = "create cached table FILEINSTANCES (" +
            "ID integer primary key," +
            " NAME varchar not null," +
            " PATH varchar not null," +
            " URL_ID varchar not null," +
            " CREATION_DATE timestamp," +
            " LAST_MODIFIED timestamp," +
            " SIZE bigint," +
            " PHYSICAL_SIZE bigint," +
            " TITLE varchar," +
            " AUTHOR varchar," +
            " CREATOR integer," +
            " FILETYPE integer," +
            " CHECKSUM bigint," +
            " EXPIRES timestamp," +
            " unique(URL_ID)," +
            " foreign key(ID) references INVENTORY(DBID))";
        doUpdate(sql);
    }

    private void createIndexes() throws DataStoreException {
        // Each index needs its table to exist, so this runs after every create call in initDB. The
        // first failing statement throws and skips the rest.
        doUpdate("create index CONVERSATIONS_INDEX on CONVERSATIONS (NAME)");
        doUpdate("create index DOCUMENTS_INDEX on DOCUMENTS (NAME)");
        doUpdate("create index FILEINSTANCES_NAME_INDEX on FILEINSTANCES (NAME)");
        doUpdate("create index FILEINSTANCES_URL_INDEX on FILEINSTANCES (URL_ID)");
        doUpdate("create index MAILMESSAGES_TOPIC_INDEX on MAILMESSAGES (TOPIC)");
        doUpdate("create index MAILMESSAGES_SUBJECT_INDEX on MAILMESSAGES (SUBJECT)");
        doUpdate("create index MAILMESSAGES_URL_INDEX on MAILMESSAGES (URL_ID)");
        doUpdate("create index MAILMESSAGES_CONTAINER_INDEX on MAILMESSAGES (CONTAINER_ID)");
        doUpdate("create index PEOPLE_URL_INDEX on PEOPLE (URL_ID)");
        doUpdate("create index SOURCE_TARGET_INDEX on RELATIONS (SOURCE_NOUN_ID,TARGET_NOUN_ID)");
        doUpdate("create index TARGET_INDEX on RELATIONS (TARGET_NOUN_ID)");
        doUpdate("create index SOURCE_INDEX on RELATIONS (SOURCE_NOUN_ID)");
        doUpdate("create index DOC_TARGET_INDEX on DOCRELATIONS (TARGET_NOUN_ID)");
        doUpdate("create index DOC_SOURCE_INDEX on DOCRELATIONS (SOURCE_NOUN_ID)");
        doUpdate("create index DOC_SOURCE_TARGET_INDEX on DOCRELATIONS " +
            "(SOURCE_NOUN_ID, TARGET_NOUN_ID)");
        doUpdate("create index MESSAGE_ATTACHMENT_INDEX on ATTACHMENTRELATIONS " +
            "(SOURCE_MESSAGE_ID)");
    }

    private void createInventoryTable() throws DataStoreException {
        // The central table: its identity DBID is the key that the per-type tables reuse as their
        // primary key. NOUN_TYPE references NOUN_TYPES, so that table must be created first.
        String sql = "create cached table INVENTORY (" +
            "DBID integer identity, " +
            "NOUN_TYPE integer not null, " +
            "LAST_ACCESSED timestamp not null, " +
            "foreign key(NOUN_TYPE) references NOUN_TYPES(ID))";
        doUpdate(sql);
    }

    private void createMailFolderTable() throws DataStoreException {
        String sql = "create cached table MAILFOLDERS (" +
            "ID integer primary key, " +
            "NAME varchar not null, " +
            "PARENT varchar, " +
            "PATH varchar not null, " +
            "URL_ID varchar not null, " +
            "EXPIRES timestamp, " +
            "unique(URL_ID), " +
            "foreign key(ID) references INVENTORY(DBID)) ";
        doUpdate(sql);
    }

    private void createMailMessageTable() throws DataStoreException {
        // References CONVERSATIONS and MSG_STORE_INVENTORY, so it is created after both. NAME is a
        // case-insensitive varchar, so comparisons on it ignore case.
        String sql = "create cached table MAILMESSAGES (" +
            "ID integer primary key, " +
            "NAME VARCHAR_IGNORECASE, " +
            "URL_ID varchar, " +
            "DATE timestamp, " +
            "TOPIC varchar, " +
            "SUBJECT varchar, " +
            "CONTAINER_ID integer, " +
            "BEENREAD integer, " +
            "SENDER varchar, " +
            "DIGEST varchar, " +
            "SIZE bigint, " +
            "CONVERSATION_ID integer," +
            "EXPIRES timestamp, " +
            "STATUS varchar," +
            "unique(URL_ID), " +
            "foreign key(CONVERSATION_ID) references CONVERSATIONS(ID)," +
            "foreign key(ID) references INVENTORY(DBID)," +
            "foreign key(CONTAINER_ID) references MSG_STORE_INVENTORY(ID))";
        doUpdate(sql);
    }

    private void createMessageTextTable() throws DataStoreException {
        // Stores text as CHUNK rows, each with a size and a PART_NUMBER, keyed to a MAILMESSAGES
        // id. It is created after MAILMESSAGES because of that key.
        String sql = "create cached table MESSAGE_TEXT (" +
            "ID integer identity, " +
            "CHUNK varchar not null, " +
            "CHUNK_SIZE integer not null, " +
            "PART_NUMBER integer not null, " +
            "MESSAGE_ID integer not null, " +
            "foreign key(MESSAGE_ID) references MAILMESSAGES(ID))";
        doUpdate(sql);
    }

    private void createMsgStoreInventoryTable() throws DataStoreException {
        StringBuffer SQL = new StringBuffer();
        // Created with plain "create table", not "cached", as are NOUN_TYPES, RELATION_TYPES and
        // VERSIONS. unique(STORE_ID) allows one row per store id.
        SQL.append("create table ");
        SQL.append("MSG_STORE_INVENTORY (");
        SQL.append("ID integer identity, ");
        SQL.append("STORE_ID varchar not null, ");
        SQL.append("unique(STORE_ID))");
        doUpdate(SQL.toString());
    }

    private void createNounTypeTable() throws DataStoreException {
        StringBuffer SQL = new StringBuffer();

        SQL.append("create table ");
        SQL.append("NOUN_TYPES (");
        SQL.append("ID integer identity, ");
        SQL.append("CLASS_NAME varchar not null, ");
        SQL.append("TABLE_NAME varchar not null, ");
        SQL.append("unique(CLASS_NAME, TABLE_NAME))");
        doUpdate(SQL.toString());
    }

    private void createPersonTable() throws DataStoreException {
        String sql = "create cached table PEOPLE (" +
            "ID integer primary key, " +
            "NAME VARCHAR_IGNORECASE not null, " +
            "EMAIL VARCHAR_IGNORECASE not null," +
            "URL_ID varchar not null, " +
            "EXPIRES timestamp, " +
            "unique(URL_ID), " +
            "foreign key(ID) references INVENTORY(DBID))";
        doUpdate(sql);
    }

    private void createPropertyTable() throws DataStoreException {
        // Holds name/value rows for a noun, with an integer PROPERTY_TYPE code. Each row must
        // point at an existing INVENTORY DBID.
        String sql = "create cached table PROPERTIES (" +
            "ID integer identity, " +
            "NOUN_ID integer not null, " +
            "NOUN_TYPE varchar not null, " +
            "PROPERTY_NAME varchar not null, " +
            "PROPERTY_TYPE integer not null, " +
            "PROPERTY_VALUE varchar not null, " +
            "foreign key(NOUN_ID) references INVENTORY(DBID))";
        doUpdate(sql);
    }

    private void createRelationTable() throws DataStoreException {
        // Stores both endpoint ids and their noun types. Each one is checked against INVENTORY or
        // NOUN_TYPES, and the relation kind is checked against RELATION_TYPES.
        String sql = "create cached table RELATIONS (" +
            "ID integer identity, " +
            "SOURCE_NOUN_ID integer not null, " +
            "SOURCE_NOUN_TYPE integer not null, " +
            "TARGET_NOUN_ID integer not null, " +
            "TARGET_NOUN_TYPE integer not null, " +
            "RELATION_TYPE integer not null, " +
            "foreign key(SOURCE_NOUN_ID) references INVENTORY(DBID), " +
            "foreign key(TARGET_NOUN_ID) references INVENTORY(DBID), " +
            "foreign key(SOURCE_NOUN_TYPE) references NOUN_TYPES(ID), " +
            "foreign key(TARGET_NOUN_TYPE) references NOUN_TYPES(ID), " +
            "foreign key(RELATION_TYPE) references RELATION_TYPES(ID))";
        doUpdate(sql);
    }

    private void createRelationTypeTable() throws DataStoreException {
        StringBuffer SQL = new StringBuffer();
        SQL.append("create table ");
        SQL.append("RELATION_TYPES (");
        SQL.append("ID integer identity, ");
        SQL.append("CLASS_NAME varchar not null, ");
        SQL.append("unique(CLASS_NAME))");
        doUpdate(SQL.toString());
    }

    private void createVersionTable() throws DataStoreException {
        String sql = "create table VERSIONS (" +
            "NAME varchar not null, " +
            "VERSION integer not null, " +
            "unique(NAME))";
        doUpdate(sql);
        // Builds insert into VERSIONS values ('SCHEMA',20). On the next start checkSchemaVersion
        // reads 20, which matches, so nothing is rebuilt.
        sql = "insert into VERSIONS values ('SCHEMA'," + mSchemaVersion + ")";
        doUpdate(sql);
    }

    private void doUpdate(String SQL) throws DataStoreException {
        // Uses mConnection directly instead of getConnection because it runs on the init thread
        // before mInitComplete is set. Going through getConnection there would wait on itself
        // until the 30-second timeout. Every SQLException becomes the same databaseUpdateFailed
        // error, with no hasError check.
        Statement stmt = null;
        try {
            stmt = mConnection.createStatement();
            stmt.executeUpdate(SQL);
        }
        catch(SQLException se) {
            ResourceBundle rb = ResourceBundle.getBundle
                ("com.obnetia.cantina.ExceptionResources",
                 Locale.getDefault());
            DataStoreException me = new DataStoreException
                (rb.getString("databaseUpdateFailed  pkg"),
                 "databaseUpdateFailed",
                 rb.getString("databaseUpdateFailed"));
            me.setSeverity(SixDegreesException.kSeverity_Error);
            me.setSourceException(se);
            throw me;
        }
        finally {
            // Closing the statement always runs. A failed close is only logged, so it never hides
            // the update's own result.
            try {
               if (null != stmt)
                  stmt.close();
	    }
            catch (SQLException ignore) {
	       mLog.warn("Cannot close statement", ignore);
	    }
        }
    }

    void dropDB() throws DataStoreException {
        DataStoreException me;

        // Removes every table the metadata reports. initDB calls it when the table count or schema
        // version is off, and recreateDB calls it through initDB(true).
        ResourceBundle rb = ResourceBundle.getBundle
            ("com.obnetia.cantina.ExceptionResources",
            Locale.getDefault());

        DatabaseMetaData dbMeta;
        try {
            dbMeta = mConnection.getMetaData();
        }
        catch (SQLException e) {
            me = new DataStoreException(
                rb.getString("metadataQueryFailed  pkg"),
                "metadataQueryFailed",
                rb.getString("metadataQueryFailed"));
            me.setSeverity(SixDegreesException.kSeverity_Error);
            me.setSourceException(e);
            throw me;
        }

        ResultSet rs;
        try {
            // Null arguments apply no filter on catalog, schema, table name or table type.
            rs = dbMeta.getTables(null, null, null, null);
        }
        catch (SQLException e) {
            me = new DataStoreException
                (rb.getString("tableQueryFailed  pkg"),
                "tableQueryFailed",
                rb.getString("tableQueryFailed"));
            me.setSeverity(SixDegreesException.kSeverity_Error);
            me.setSourceException(e);
            throw me;
        }

        // the metadata lists the tables as they were created: drop them the other way round
        java.util.Stack names = new java.util.Stack();
        try {
            while (rs.next()) {
                names.push(rs.getString("TABLE_NAME"));
            }
            // A failing dropTable throws a DataStoreException, which this SQLException handler
            // does not catch, so it propagates as is. The finally block still closes the metadata
            // result set.
            while (!names.empty()) {
                dropTable((String) names.pop());
            }
        }
        catch (SQLException e) {
            me = new DataStoreException
                (rb.getString("tableQueryFailed2  pkg"),
                "tableQueryFailed2",
                rb.getString("tableQueryFailed2"));
            me.setSeverity(SixDegreesException.kSeverity_Error);
            me.setSourceException(e);
            throw me;
        }
        finally {
            try {
                rs.close();
            }
            catch (SQLException se) {
                mLog.error("Error cleaning up table metadata", se);
            }
        }
    }

    private void dropIndex(String indexName, String indexeeName) throws DataStoreException {
        StringBuffer SQL = new StringBuffer();
        SQL.append("drop index ");
        SQL.append(indexName);
        SQL.append(".");
        SQL.append(indexeeName);
        doUpdate(SQL.toString());
    }

    private void dropTable(String tableName) throws DataStoreException {
        StringBuffer SQL = new StringBuffer();
        SQL.append("drop table ");
        SQL.append(tableName);
        doUpdate(SQL.toString());
    }

    void endTransaction() throws DataStoreException {
        try {
            // In JDBC, switching auto-commit back on commits any pending work. The finally block
            // hands back the write permit even when this call fails, so other writers are not left
            // blocked.
            getConnection().setAutoCommit(true);
        } catch(SQLException se) {
            if (DataStoreException.hasError(se))
                throw DataStoreException.createError(null, se);

            ResourceBundle RB = ResourceBundle.getBundle
                ("com.obnetia.cantina.ExceptionResources",
                Locale.getDefault());
            DataStoreException me = new DataStoreException
                (RB.getString("badEnd  pkg"),
                "badEnd",
                RB.getString("badEnd"));
            me.setSeverity(SixDegreesException.kSeverity_Error);
            me.setSourceException(se);
            throw me;
        } finally {
            releaseWriteLock();
        }
    }

    private Connection establishConnection()
    throws DataStoreException, SixDegreesException {
        // Load the HSQL Database Engine Driver
        try{
            // Loading the driver class registers it with DriverManager. If it is missing, a
            // missingJar error is thrown with Error severity, while a failed connection below is
            // Fatal.
            Class.forName(mDriverClassName);
        } catch (ClassNotFoundException e) {
            ResourceBundle rb =
                ResourceBundle.getBundle("com.obnetia.cantina.ExceptionResources",
                    Locale.getDefault());
            DataStoreException me = new DataStoreException (
                    rb.getString("missingJar  pkg"),
                    "missingJar",
                    rb.getString("missingJar"));
            me.setSeverity(SixDegreesException.kSeverity_Error);
            me.setSourceException(e);
            throw me;
        }

        // Connect to the database file in the persistence storage directory.
        File baseDir = PersistenceManager.getInstance().getStorageDirectory();
        String urlString;
        // For example, a storage directory of /data/sd gives jdbc:hsqldb:/data/sd/SixDegrees on a
        // Unix-style file system.
        urlString = mURLBase + baseDir.getAbsolutePath()
            + File.separatorChar + mDatabaseFileName;

        try {
            return DriverManager.getConnection(urlString, mUserName, mPassword);
        }
        catch(SQLException e) {
            ResourceBundle rb =
                ResourceBundle.getBundle("com.obnetia.cantina.ExceptionResources",
                                         Locale.getDefault());
            DataStoreException me = new DataStoreException
                (rb.getString("invalidConnection3  pkg"),
                 "invalidConnection3",
                 rb.getString("invalidConnection3"));
            me.setSeverity(SixDegreesException.kSeverity_Fatal);
            me.setSourceException(e);
            throw me;
        }
    }

    ResultSet executeQuery(String sql) throws SQLException, DataStoreException {
        // Waits for initialization through getConnection. The caller owns the returned ResultSet.
        Connection con = getConnection();
        Statement stmt;

        stmt = con.createStatement();
        return stmt.executeQuery(sql);
    }

    void executeUpdate(String sql) throws SQLException, DataStoreException {
        try {
            Connection connection = getConnection();
            Statement stmt = connection.createStatement();
            stmt.executeUpdate(sql);
        } catch(SQLException se) {
            // Recognized SQLExceptions become the specific DataStoreException. All others are
            // rethrown unchanged, unlike in doUpdate.
            if (DataStoreException.hasError(se))
                throw DataStoreException.createError(null, se);

            throw se;
        }
    }

    Connection getConnection() throws DataStoreException {
        // Fast path for a finished but failed init: it throws at once, with the recorded cause
        // attached. When init finished successfully, both ifs are skipped and the connection is
        // returned without taking any lock.
        if (mInitComplete && !mInitSucceeded) {
            ResourceBundle rb =
                ResourceBundle.getBundle("com.obnetia.cantina.ExceptionResources",
                Locale.getDefault());
            InvalidConnectionException me = new InvalidConnectionException (
                    rb.getString("invalidConnection  pkg"),
                    "invalidConnection",
                    rb.getString("invalidConnection"));
            me.setSeverity(SixDegreesException.kSeverity_Fatal);
            me.setSourceException(mInitException);
            throw me;
        }

        if (!mInitComplete) {
            try {
                synchronized (mNotifyObject) {
                    // Recomputes the time left after each wakeup, so early or spurious wakeups
                    // never stretch the total past 30 seconds. For example, waking after 12
                    // seconds with init still running gives left = 18000 and waits again. The flag
                    // is checked while holding the monitor and notifyAll is issued under the same
                    // monitor, so the wakeup cannot be missed.
                    long end = System.currentTimeMillis() + mTimeoutInterval;
                    for (long left = mTimeoutInterval; !mInitComplete && left > 0; left = end - System.currentTimeMillis())
                        mNotifyObject.wait(left);
                }
            } catch (InterruptedException e) {
                // An interrupt just ends the wait early. The checks below then report a timeout if
                // init is still running.
                ; // do nothing
            }
            // Still not complete after the wait: init is still running, or it ended with an
            // unhandled throwable.
            if (!mInitComplete) {
                ResourceBundle rb =
                    ResourceBundle.getBundle
                        ("com.obnetia.cantina.ExceptionResources",
                         Locale.getDefault());
                DatabaseTimeoutException me = new DatabaseTimeoutException (
                    rb.getString("timeout  pkg"),
                    "timeout",
                    rb.getString("timeout"));
                me.setSeverity(SixDegreesException.kSeverity_Fatal);
                throw me;
            }
            // Init finished during the wait but failed.
            if (!mInitSucceeded) {
                ResourceBundle rb =
                    ResourceBundle.getBundle
                        ("com.obnetia.cantina.ExceptionResources",
                         Locale.getDefault());
                InvalidConnectionException me = new InvalidConnectionException (
                    rb.getString("invalidConnection2  pkg"),
                    "invalidConnection2",
                    rb.getString("invalidConnection2"));
                me.setSeverity(SixDegreesException.kSeverity_Fatal);
                me.setSourceException(mInitException);
                throw me;
            }
        }

        return mConnection;
    }

    NounTypeLookup  getNounTypeLookup() {
        return mNounLookup;
    }

    RelationTypeLookup getRelationTypeLookup() {
        return mRelationLookup;
    }

    // Blocks until no other writer holds the write lock, then takes it.
    private void getWritePermit() {
        // The flag is rechecked after every wakeup because another thread may take the permit
        // between the notify and this thread's return. An interrupt is logged and the wait simply
        // continues.
        synchronized (SyncLock) {
            while (WriteLock) {
                try {
                    SyncLock.wait();
                } catch (InterruptedException e) {
                    mLog.error("GetwritePermit SyncLock synchronization error !", e);
                }
            }
            WriteLock = true;
        }
    }

    private void initConnectionActor()
    throws DataStoreException, SixDegreesException {
        // establishConnection must run before initDB, because initDB and everything it calls use
        // mConnection directly.
        long start = System.currentTimeMillis();
        mConnection = establishConnection();
        initDB();
        long end = System.currentTimeMillis();
        mLog.debug("initConnectionActor takes : "+(end-start)+" ms.");
    }

    private void initDB() throws DataStoreException {
        // At normal startup the existing database is validated and kept when it matches.
        initDB(false);
    }

    private void initDB(boolean forceDrop) throws DataStoreException  {  // main db init code, including validation.
        // With forceDrop true, the count and version checks are skipped and the database is always
        // dropped and rebuilt.
        ResourceBundle rb = ResourceBundle.getBundle
            ("com.obnetia.cantina.ExceptionResources",
            Locale.getDefault());
        Hashtable tableNames;

        Statement stmt = null;
        try
        {
            // An HSQLDB setting that caps the transaction log size. A failure is only logged and
            // initialization goes on.
            String query = "SET LOGSIZE 1";
            stmt = mConnection.createStatement();
            stmt.execute(query);
        }
        catch (SQLException se) {
            mLog.error("Error Limiting log size", se);
        }
        finally {
            try {
                if (null != stmt)
                    stmt.close();
            }
            catch (SQLException e) {
                mLog.warn("Error closing statement", e);
            }
        }

        DatabaseMetaData dbMeta = null;
        ResultSet rs = null;
        int numTables = 0;

        if (forceDrop) {
            dropDB();
        } else {
            try {
                dbMeta = mConnection.getMetaData();
            } catch (SQLException e) {
                DataStoreException me = new DataStoreException
                    (rb.getString("invalidDatabase  pkg"),
                    "invalidDatabase",
                    rb.getString("invalidDatabase"));
                me.setSeverity(SixDegreesException.kSeverity_Fatal);
                me.setSourceException(e);
                throw me;
            }

            tableNames = new Hashtable();

            try {
                rs = dbMeta.getTables(null, null, null, null);
            } catch (SQLException e) {
                DataStoreException me = new DataStoreException
                    (rb.getString("invalidDatabase  pkg"),
                     "invalidDatabase",
                     rb.getString("invalidDatabase"));
                me.setSeverity(SixDegreesException.kSeverity_Fatal);
                me.setSourceException(e);
                throw me;
            }

            String name;
            try {
                while (rs.next()) {
                    name = rs.getString("TABLE_NAME");
                    tableNames.put(name, name);
                    numTables++;
                }
            } catch (SQLException e) {
                DataStoreException me = new DataStoreException
                    (rb.getString("invalidDatabase2  pkg"),
                     "invalidDatabase2",
                rb.getString("invalidDatabase2"));
                me.setSeverity(SixDegreesException.kSeverity_Fatal);
                me.setSourceException(e);
                throw me;
            } finally {
                try {
                    rs.close();
                }
                catch (SQLException e) {
                    mLog.error("Error cleaning up table metadata", e);
                }
            }

            // Matches the sixteen create calls in the block below. Adding or removing a table
            // means changing this number and mSchemaVersion together.
            int tables = 16;

            // Zero tables means a fresh database, which goes straight to creation. Any other count
            // that differs, such as 15, is dropped and rebuilt.
            if ((numTables != 0) &&(numTables != tables)) {
                mLog.warn("Number of tables different than " +
                    "expected. Must rebuild database.");
                dropDB();
                numTables = 0;
            }

            // Check if the DB schema version doesn't match the current one.
            if (checkSchemaVersion() != mSchemaVersion) {
                // Resetting numTables to 0 sends control into the creation block below. After a
                // drop, the VERSIONS query fails and returns 0, so this branch also runs after a
                // count mismatch.
                mLog.warn("DB Schema version mismatch. Must rebuild " +
                    "database.");
                dropDB();
                numTables = 0;
            }
        }

        if (0 == numTables) {
            // Each table is created only after the tables its foreign keys reference: NOUN_TYPES
            // before INVENTORY, CONVERSATIONS and MSG_STORE_INVENTORY before MAILMESSAGES, and
            // MAILMESSAGES before MESSAGE_TEXT. Indexes and type rows come last.
            createVersionTable();
            createNounTypeTable();
            createRelationTypeTable();
            createInventoryTable();  //central table
            createMsgStoreInventoryTable();
            createConversationTable();
            createMailFolderTable();
            createPersonTable();
            createFileInstanceTable();
            createMailMessageTable();
            createPropertyTable();  //they all have a nounId key referenced to the inventoryTable.
            createRelationTable();
            createMessageTextTable();
            createDocumentTable();
            createDocumentRelationTable();
            createAttachmentRelationTable();
            createIndexes();
            registerNounTypes();
            registerRelationTypes();
        }

        // An HSQLDB setting that lets log writes be delayed rather than written at every commit.
        // It runs on every init, not only after creation.
        doUpdate("SET WRITE_DELAY TRUE ");

        // The lookups are reloaded on every init, including recreateDB, so they hold the IDs just
        // assigned by the identity columns.
        refreshTypeLookupTables();
        loadMsgStoreTable();
    }

    private void loadMsgStoreTable() throws DataStoreException
	    {
	        ResourceBundle rb = ResourceBundle.getBundle("com.obnetia.cantina.ExceptionResources",Locale.getDefault());
	        Statement stmt = null;
	        ResultSet rs = null;
	        try
	        {
	            String query = "select * from MSG_STORE_INVENTORY ";
	            stmt = mConnection.createStatement();
	            rs = stmt.executeQuery(query);
	            // The lookup reads the whole MSG_STORE_INVENTORY result set.
	            mMsgStoreLookup.refresh(rs);
	        }
	        catch (SQLException e)
	        {
	            DataStoreException me = new DataStoreException(rb.getString("nounQueryFailed  pkg"),
	                    "nounQueryFailed",
	                    rb.getString("nounQueryFailed"));
	            me.setSeverity(SixDegreesException.kSeverity_Fatal);
                    me.setSourceException(e);
	            throw me;
	        }
	    }

    PreparedStatement prepareStatement(String sql) throws SQLException, DataStoreException {
        // Goes through getConnection, so it waits for or reports the result of initialization.
        return getConnection().prepareStatement(sql);
    }

    public void recreateDB() throws DataStoreException {
        // Drops and rebuilds the whole schema, then reloads the lookups. It does not take the
        // write permit.
        initDB(true);
    }

    private void refreshTypeLookupTables() throws DataStoreException {
        // Load the noun types.
        ResourceBundle rb = ResourceBundle.getBundle
            ("com.obnetia.cantina.ExceptionResources",
            Locale.getDefault());
        {
            Statement stmt = null;
            ResultSet rs = null;
            try
            {
                String query = "select * from NOUN_TYPES ";
                stmt = mConnection.createStatement();
                rs = stmt.executeQuery(query);
                // Replaces the noun lookup's contents with every NOUN_TYPES row.
                mNounLookup.refresh(rs);
            }
            catch (SQLException e) {
                DataStoreException me = new DataStoreException
                    (rb.getString("nounQueryFailed  pkg"),
                     "nounQueryFailed",
                     rb.getString("nounQueryFailed"));
                me.setSeverity(SixDegreesException.kSeverity_Fatal);
                me.setSourceException(e);
                throw me;
            }
        }

        // Load the relation types.
        {
            Statement stmt = null;
            ResultSet rs = null;
            try
            {
                String query = "select * from RELATION_TYPES";
                stmt = mConnection.createStatement();
                rs = stmt.executeQuery(query);
                // Same as above, but for every RELATION_TYPES row.
                mRelationLookup.refresh(rs);
            }
            catch (SQLException e) {
                DataStoreException me = new DataStoreException
                    (rb.getString("relationQueryFailed  pkg"),
                     "relationQueryFailed",
                     rb.getString("relationQueryFailed"));
                me.setSeverity(SixDegreesException.kSeverity_Fatal);
                me.setSourceException(e);
                throw me;
            }
        }
    }

    private void registerNounTypes() throws DataStoreException {
        // Registers six noun classes with their table names, in this order, so the identity column
        // numbers them in that sequence. Each conditional resolves its class only once per JVM and
        // caches it in the static field.
        addNounType(
            (mailFolderClass != null ? mailFolderClass :
                (mailFolderClass = classForName
                    ("com.obnetia.sixdegrees.nouns.MailFolder"))),
            "MAILFOLDERS");

        addNounType((personClass != null ? personClass :
            (personClass = classForName("com.obnetia.sixdegrees.nouns.Person"))),
            "PEOPLE");

        addNounType((fileInstanceClass != null ? fileInstanceClass :
            (fileInstanceClass = classForName
            ("com.obnetia.sixdegrees.nouns.FileInstance"))),
            "FILEINSTANCES");

        addNounType((mailMessageClass != null ? mailMessageClass :
            (mailMessageClass = classForName
            ("com.obnetia.sixdegrees.nouns.MailMessage"))),
            "MAILMESSAGES");

        addNounType((conversationClass != null ? conversationClass :
            (conversationClass = classForName
            ("com.obnetia.sixdegrees.nouns.Conversation"))),
            "CONVERSATIONS");

        addNounType((documentClass != null ? documentClass :
            (documentClass = classForName
                ("com.obnetia.sixdegrees.nouns.SD_Document"))),
            "DOCUMENTS");
    }

    private void registerRelationTypes() throws DataStoreException {
        // Registers five relation classes, caching each resolved Class in its static field the
        // same way.
        addRelationType((hasPeopleClass != null ? hasPeopleClass :
            (hasPeopleClass = classForName
            ("com.obnetia.sixdegrees.relations.HasPeople"))));
        addRelationType((hasDocumentClass != null ? hasDocumentClass :
            (hasDocumentClass = classForName
                ("com.obnetia.sixdegrees.relations.HasDocument"))));
        addRelationType((hasInstanceClass != null ? hasInstanceClass :
            (hasInstanceClass = classForName
                ("com.obnetia.sixdegrees.relations.HasInstance"))));
        addRelationType((hasRevisionClass != null ? hasRevisionClass :
            (hasRevisionClass = classForName
                ("com.obnetia.sixdegrees.relations.HasRevision"))));
        addRelationType((hasRenditionClass != null ? hasRenditionClass :
            (hasRenditionClass = classForName
                ("com.obnetia.sixdegrees.relations.HasRendition"))));
    }

    // Releases the write lock and wakes one waiting writer.
    private void releaseWriteLock() {
        synchronized (SyncLock) {
            // A single notify is enough because only one waiter can take the permit. Waiters
            // recheck the flag in their own loop in any case.
            WriteLock = false;
            SyncLock.notify();
        }
    }

    void rollbackTransaction() throws DataStoreException {
        try {
            // Like commitTransaction, this does not release the write permit. endTransaction must
            // still be called.
            getConnection().rollback();
        } catch(SQLException se) {
            if (DataStoreException.hasError(se))
                throw DataStoreException.createError(null, se);

            // Any SQLException that hasError does not recognize is reported as a
            // DiskFullException.
            throw new DiskFullException();
        }
    }

    void shutdownDB() throws DataStoreException {
        mLog.warn("start to shutdown database");
        try {
            // Taking the permit keeps the shutdown out of the middle of a transaction. The finally
            // block releases it whether the shutdown succeeds or fails.
            getWritePermit();
            // An HSQLDB command that closes the database and rewrites its files compactly. The
            // connection cannot be used after it.
            doUpdate("SHUTDOWN COMPACT");
            mLog.debug("shutdown successfully !");
	   }
        catch (DataStoreException e) {
            mLog.error("Shutdown database operation failed !");
            e.printStackTrace();
            throw e;
        }
        finally {
            releaseWriteLock();
        }
    }

    void startTransaction() throws DataStoreException {
        try {
            // The permit is taken first, so only one thread at a time runs with auto-commit off.
            // It stays held until endTransaction releases it.
            getWritePermit();
            getConnection().setAutoCommit(false);
        } catch(SQLException se) {
            ResourceBundle RB = ResourceBundle.getBundle
                ("com.obnetia.cantina.ExceptionResources",
                Locale.getDefault());
            DataStoreException me = new DataStoreException
                (RB.getString("badStart  pkg"),
                "badStart",
                RB.getString("badStart"));
            me.setSeverity(SixDegreesException.kSeverity_Error);
            me.setSourceException(se);
            throw me;
        }
    }

    /// --------------------------------------
    ///inner class
    /// --------------------------------------
    static class DBInitThread extends Thread {
        /**
         * The actor whose flags, exception and mNotifyObject this thread sets and signals.
         */
        private final JDBCConnectionActor connectionActor;

        DBInitThread(JDBCConnectionActor connectionActor) {
            this.connectionActor = connectionActor;
        }

        public void run() {
            try
            {
                // The flags are set only after initConnectionActor returns, so a caller that sees
                // both true gets a connection whose schema and lookups are loaded.
                connectionActor.initConnectionActor();
                connectionActor.mInitComplete = true;
                connectionActor.mInitSucceeded = true;
            }
            catch (DataStoreException te) {
                // Both failure branches mark init as complete but unsuccessful and store the cause
                // for getConnection to report.
                connectionActor.mInitComplete = true;
                connectionActor.mInitSucceeded = false;
                connectionActor.mInitException = te;
            }
            catch (SixDegreesException se) {
                connectionActor.mInitComplete = true;
                connectionActor.mInitSucceeded = false;
                connectionActor.mInitException = se;
            }
            finally {
                // notifyAll wakes every waiting getConnection caller, on success, on a handled
                // failure, or on any other throwable.
                synchronized (connectionActor.mNotifyObject) {
                    connectionActor.mNotifyObject.notifyAll();
                }
            }
        }
    }
}
