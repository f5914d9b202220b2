package com.obnetia.sixdegrees.datastore;

import com.obnetia.SixDegreesException;
import com.obnetia.event.AddEvent;
import com.obnetia.event.AddMailMessage;
import com.obnetia.event.AddRelationEvent;
import com.obnetia.event.BaseListener;
import com.obnetia.event.DeleteNounsByUrls;
import com.obnetia.event.DoesNounExistEvent;
import com.obnetia.event.EmailTrollDoneEvent;
import com.obnetia.event.EventManager;
import com.obnetia.event.GetActiveNoun;
import com.obnetia.event.GetConversationsForNoun;
import com.obnetia.event.GetFileNames;
import com.obnetia.event.GetFullLegendDataFromJDBCMgr;
import com.obnetia.event.GetInitialLegendNoun;
import com.obnetia.event.GetMsgCountOnContainerID;
import com.obnetia.event.GetMsgUrlsOnContainerID;
import com.obnetia.event.GetNoun;
import com.obnetia.event.GetRelatedNouns;
import com.obnetia.event.IterateNouns;
import com.obnetia.event.ModifyNoun;
import com.obnetia.event.QueryDeleteNouns;
import com.obnetia.event.QueryNouns;
import com.obnetia.event.RemoveAllNouns;
import com.obnetia.event.SetActiveNoun;
import com.obnetia.event.ShutdownDBEvent;
import com.obnetia.event.SyncFileRelationInJDBC;
import com.obnetia.sixdegrees.URL.URLGenerator;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.Conversation;
import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.sixdegrees.nouns.MailFolder;
import com.obnetia.sixdegrees.nouns.MailMessage;
import com.obnetia.sixdegrees.nouns.Person;
import com.obnetia.sixdegrees.nouns.SD_Document;
import com.obnetia.sixdegrees.relations.BaseRelation;
import com.obnetia.sixdegrees.relations.HasDocument;
import com.obnetia.sixdegrees.relations.HasInstance;
import com.obnetia.sixdegrees.relations.HasPeople;
import com.obnetia.sixdegrees.relations.HasRendition;
import com.obnetia.sixdegrees.relations.HasRevision;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Singleton storage manager that answers datastore events over JDBC. Every doEvent handler first
 * calls checkInitialized, because the connection and the actors are built on a background thread.
 * Writes run inside a start/commit/rollback/end transaction bracket on mConnectionActor.
 */
public final class JDBCStorageManager implements BaseListener, PropertyNames {
    // log4j bits
    static Category mLog = Category.getInstance("com.obnetia.sixdegrees.datastore.JDBCStorageManager");
    static Category mTiming = Category.getInstance("timing");
    private static JDBCStorageManager mSingleton = null;

    private JDBCConnectionActor mConnectionActor = null;

    private JDBCQueryActor mJDBCQueryActor = null;

    private JDBCUpdateActor mJDBCUpdateActor = null;

    private static Object JDBCMgrSyncLock = new Object();
    /**
     * Counts getJDBCMgrSingleton calls not yet released. The connection closes when it drops from
     * 1.
     */
    private static int referCount = 0; // number of active JDBC mgr

    // Lookup tables for fast enumerated concepts

    private NounTypeLookup mNounLookup = null;

    private RelationTypeLookup mRelationLookup = null;

    /**
     * Maps person id to the best display name seen so far.
     */
    private HashMap mPersonCache = null;

    private MsgStoreLookup mMsgStoreLookup = null;

    /**
     * Maps file id to file name, as returned by GetFileNames. It is valid only while
     * isFileNameCacheDirty is false.
     */
    private HashMap mFileNameCache = null;

    private boolean isFileNameCacheDirty = true;

    private Object mFileNameCacheLock = new Object();

    private Object mInitNotifyObject = new Object();

    private boolean mInitComplete = false;

    private DataStoreException mInitException = null;

    /**
     * The maximum checkInitialized waits per call, in milliseconds: 30 s.
     */
    private final int mTimeoutInterval = 30000;

    private EventManager mEventManager = null;

    private InitialLegendDataListener mInitialListener = null;

    private DatastoreAgent mAgent = null;

    static class InitStorageManagerThread extends Thread {
        private final JDBCStorageManager manager;

        InitStorageManagerThread(JDBCStorageManager a_manager) {
            manager = a_manager;
        }

        public void run() {
            long timing = System.currentTimeMillis();
            try {
                // The connection must exist before initStorageManager, which builds the query and
                // update actors and the lookups on top of it.
                manager.initConnection();
                manager.yieldCPU();
                manager.initStorageManager();
            }
            catch (DataStoreException ex) {
                manager.mInitException = ex;
            }
            finally {
                timing = System.currentTimeMillis() - timing;
                mLog.debug("InitStorageManagerThread takes: " + timing + " ms.");
                // Set in finally, so waiters wake up even when init failed. They then see
                // mInitException instead of timing out.
                manager.mInitComplete = true;
                synchronized (manager.mInitNotifyObject) {
                    manager.mInitNotifyObject.notifyAll();
                }
            }
        }
    }

    /**
     * Event listener class to exploit notification of upcoming legend
     * changes.
     */
    public class InitialLegendDataListener implements BaseListener {
        /**
         * Starts at the epoch, so only messages dated after it, and never null dates, can become
         * the newest. On equal dates the message seen first is kept.
         */
        private Date mMessageDate = new Date(0);

        private Date mAttachmentDate = new Date(0);

        private MailMessage mNewestMessage = null;

        private FileInstance mNewestAttachment = null;

        public InitialLegendDataListener() throws SixDegreesException {
        }

        /**
         * To determine the pre-selected noun.
         * 
         * @param inEvent
         */
        public void doEvent(AddMailMessage inEvent) {
            MailMessage mailMessage = inEvent.getMailMessage();

            Date date = mailMessage.getDate();

            // See if we have a new "highest message"
            if (date != null && date.compareTo(mMessageDate) > 0) {
                mNewestMessage = mailMessage;
                mMessageDate = date;
            }

            // See if we have a new "highest attachment"
            Vector mailAttachments = inEvent.getMailAttachments();
            // Tracks the newest message that has attachments, independently of the newest message
            // overall.
            if (null != mailAttachments && mailAttachments.size() > 0 && date != null
                    && date.compareTo(mAttachmentDate) > 0) {
                // only the first attachment of the message is kept
                mNewestAttachment = (FileInstance) mailAttachments.elementAt(0);
                mAttachmentDate = date;
            }
        }

        public void doEvent(EmailTrollDoneEvent inEvent) throws SixDegreesException {
            GetActiveNoun getActive = new GetActiveNoun(this);
            mEventManager.fireEvent(getActive);

            // An active noun already chosen is kept; the stored initial noun is only used when
            // none is set.
            BaseNoun activeNoun = getActive.mOutActiveNoun;
            if (activeNoun != null) {
                // ActiveNoun is already set. Nothing more to do.
                return;
            }

            GetInitialLegendNoun getInitial = new GetInitialLegendNoun(this);
            mEventManager.fireEvent(getInitial);

            BaseNoun initialNoun = getInitial.getLegendNoun();
            if (initialNoun == null) {
                // No initial noun, nothing to store.
                return;
            }
            // We got a new initial noun, so store it.
            mAgent.setProperty("InitialLegendNounId", initialNoun.getID());
            mAgent.setProperty("InitialLegendNounType", initialNoun.getClass().getName());

            // The id and class name just stored are what the GetInitialLegendNoun fallback reads
            // back when nothing has been seen in this run.
            SetActiveNoun setActive = new SetActiveNoun(this, initialNoun, true);
            mEventManager.fireEvent(setActive);
        }

        public void doEvent(GetInitialLegendNoun inEvent) throws SixDegreesException {
            // Determine the legend noun: the newest attachment wins over the
            // newest message.
            if (mNewestAttachment != null) {
                inEvent.setLegendNoun(mNewestAttachment);
            }
            else if (mNewestMessage != null) {
                inEvent.setLegendNoun(mNewestMessage);
            }
            else {
                // See if the agent knows what the initial noun could be
                String nounType = (String)mAgent.getProperty("InitialLegendNounType");
                String nounId = (String)mAgent.getProperty("InitialLegendNounId");
                // Both properties must be present. If either is missing, the event is left without
                // a legend noun.
                if ((nounType == null) || (nounId == null)) {
                    // Nope...it's going to have to be that we just don't know
                    // at all.
                    return;
                }

                // Get the noun from the datastore
                GetNoun getNounEvent = new GetNoun(this);
                getNounEvent.mInNounID = nounId;
                getNounEvent.mInNounType = nounType;
                mEventManager.fireEvent(getNounEvent);

                BaseNoun initialNoun = getNounEvent.mOutNoun;
                // A stored id that no longer resolves gives a null noun and ends in the "Bad
                // Initial Noun Type" exception. A resolved noun is cached, so later requests skip
                // the lookup.
                if (initialNoun instanceof FileInstance) {
                    mNewestAttachment = (FileInstance) initialNoun;
                }
                else if (initialNoun instanceof MailMessage) {
                    mNewestMessage = (MailMessage) initialNoun;
                }
                else {
                    // The stored noun type is neither a file nor a message.
                    throw new DataStoreException("Bad Initial Noun Type", null);
                }
                inEvent.setLegendNoun(initialNoun);
            }
        }

        /**
         * Returns -100 only for EmailTrollDoneEvent, and 0 for every other event.
         */
        public int getPriority(Class inEvent) {
            // We want to always do this guy first
            if (inEvent.equals(EmailTrollDoneEvent.class)) { return -100; }
            return 0;
        }
    }

    private JDBCStorageManager() throws SixDegreesException {
        mAgent = new DatastoreAgent();
        mEventManager = EventManager.getEventManagerSingleton();
        mInitialListener = new InitialLegendDataListener();
        // The listener is registered before the init thread starts, so mail events can be tracked
        // while the database is still connecting.
        mEventManager.addEventListener(mInitialListener);

        // starts the background thread creating the storage manager.
        InitStorageManagerThread storageManagerThread = new InitStorageManagerThread(this);
        storageManagerThread.start();
    }

    static DataStoreException access$3(JDBCStorageManager manager) {
        return manager.mInitException;
    }

    static boolean access$5(JDBCStorageManager manager) {
        return manager.mInitComplete;
    }

    /**
     * Adds metadata to a filematch for a set of files
     * 
     * @param fileMatches
     *            the hashmap file matches with their ids
     * @param fileId
     *            the id of the file being matched
     * @param relationType
     *            the relation type.
     * @throws DataStoreException
     */
    private void addFileMatch(HashMap fileMatches, String fileId, String relationType)
            throws DataStoreException {
        // The first label stored for a file wins, and later matches of the same id are ignored.
        // The id is expected to exist as a FileInstance.
        if (fileMatches.containsKey(fileId)) { return; }

        FileInstance fileNoun = null;
        GetNoun getNoun = new GetNoun(this);
        getNoun.mInNounID = fileId;
        getNoun.mInNounType = FileInstance.class.getName();
        doEvent(getNoun);
        fileNoun = (FileInstance) getNoun.mOutNoun;
        fileNoun.addRelation(relationType);
        fileMatches.put(fileId, fileNoun);
    }

    /**
     * This is called by each of the doEvent(XxxEvent) method. We throw
     * exception if the JDBC mgr is not ready to handle the call. This
     * should only happen on IO exceptions for now.
     * 
     * @throws DataStoreException
     */
    private void checkInitialized() throws DataStoreException {
        // Every call made while init is still running waits again, for up to mTimeoutInterval.
        // This includes calls made after a ShutdownDBEvent has cleared mInitComplete.
        if (!mInitComplete) {
            // The storage manager ini has not completed yet.
            // wait up to the mTimeoutInterval... and only once!
            try {
                synchronized (mInitNotifyObject) {
                    long end = System.currentTimeMillis() + mTimeoutInterval;
                    // The remaining time is recomputed after each wakeup, so spurious wakeups
                    // cannot stretch the total wait beyond 30 s. An interrupt ends the wait early
                    // and falls through to the timeout check.
                    for (long left = mTimeoutInterval; !mInitComplete && left > 0; left = end - System.currentTimeMillis())
                        mInitNotifyObject.wait(left);
                }
            }
            catch (InterruptedException ex) {
                // no worries, just time to return.
            }
            if (!mInitComplete) {
                // still not done. Data setup is taking too long.
                // Let's throw
                ResourceBundle resourceBundle = ResourceBundle.getBundle(
                        "com.obnetia.cantina.ExceptionResources", Locale.getDefault());
                DatabaseTimeoutException sixDegreesException = new DatabaseTimeoutException(
                        "invalidConnection4 pkg", "invalidConnection4", resourceBundle
                                .getString("invalidConnection4"));

                sixDegreesException.setSeverity(SixDegreesException.kSeverity_Fatal);
                throw sixDegreesException;
            }
        }
        // An init failure is rethrown on every later call, not just the first one.
        if (null != mInitException) {
            // The startup threw an exception. Just rethrow it...
            throw mInitException;
        }
    }

    /**
     * checkpoint the database
     * 
     * @throws SixDegreesException
     *             on exception
     */
    public void checkpoint() throws SixDegreesException {
        try {
            mConnectionActor.checkpoint();
        }
        catch (SQLException ex) {
            // SQLException from the checkpoint is rethrown as a DataStoreException.
            throw DataStoreException.createError("Exception checkpointing db", ex);
        }
    }

    public void doEvent(AddEvent inEvent) throws SixDegreesException {
        checkInitialized();
        // Test hook simulating a full disk.
        Object testDiskFullString = mAgent.getProperty("HackDiskFullTestFiles");
        // Setting the agent property "HackDiskFullTestFiles" to "yes" makes every add fail with
        // DiskFullException.
        if (testDiskFullString != null && testDiskFullString.equals("yes")) { throw new DiskFullException(); }
        BaseNoun nounToAdd = inEvent.mNounToAdd;
        boolean forceUpdate = inEvent.getForceUpdate();
        try {
            mConnectionActor.startTransaction();
            StringBuffer nounDBID = new StringBuffer("");
            if (nounToAdd instanceof MailFolder) {
                mJDBCUpdateActor.addNoun((MailFolder) nounToAdd, nounDBID);
            }
            else if (nounToAdd instanceof Person) {
                mJDBCUpdateActor.addNoun((Person) nounToAdd, nounDBID, forceUpdate);
            }
            else if (nounToAdd instanceof FileInstance) {
                // Adding a file changes the set of stored names, so the name cache must be
                // reloaded.
                mJDBCUpdateActor.addNoun((FileInstance) nounToAdd, nounDBID, nounDBID, forceUpdate);
                setFileNameCacheDirty(true);
            }
            else if (nounToAdd instanceof MailMessage) {
                throw new DataStoreException("Use the AddMailMessage event to add MailMessages",
                        null);
            }
            else {
                throw new DataStoreException("Unknown noun type: "
                        + nounToAdd.getClass().getName(), null);
            }
            mConnectionActor.commitTransaction();
        }
        catch (DataStoreException ex) {
            // Wrapped before rolling back. A rollback failure is only logged, so this error is the
            // one thrown.
            DataStoreException e = DataStoreException.createError(null, ex);
            try {
                mConnectionActor.rollbackTransaction();
            }
            catch (DataStoreException ex2) {
                ex2.logException("Exception rolling back DB");
            }
            throw e;
        }
        finally {
            mConnectionActor.endTransaction();
        }
    }

    public void doEvent(AddMailMessage inEvent) throws SixDegreesException {
        checkInitialized();
        // Test hook simulating a full disk.
        Object testDiskFullString = mAgent.getProperty("HackDiskFullTestMessages");

        if (testDiskFullString != null && testDiskFullString.equals("yes")) { throw new DiskFullException(); }

        MailMessage message = inEvent.getMailMessage();
        // Decides whether the finally block rolls back. It is true only on the two paths that
        // commit. An existing message without forceUpdate writes nothing and takes the rollback
        // path.
        boolean txCommitted = false;
        try {
            mConnectionActor.startTransaction();
            HashMap newPeople = new HashMap();
            boolean forceUpdate = inEvent.getForceUpdate();
            if (mJDBCUpdateActor.nounExists(message.getID(), MailMessage.class.getName())) {
                // if the forceUpdate flag is true, it is overwriting the
                // old
                // message's information.
                if (forceUpdate) {
                    mJDBCUpdateActor.modifyNoun(message.getID(), message);
                    txCommitted = true;
                    mConnectionActor.commitTransaction();
                }
            }
            else {
                // The topic is normalised, then generated when still empty, then normalised again.
                // It becomes the conversation id and name, so "Re: Fwd: Lunch" and "Lunch" land in
                // the same conversation.
                fineTopic(message);
                String topic = message.getTopic();
                if (topic == null || topic.length() == 0) {
                    generateTopic(message);
                    fineTopic(message);
                }
                // The conversation row comes first because the message row is stored with its
                // conversation DBID.
                int conversationDBID = mJDBCUpdateActor.addToConversation(message);
                BaseNoun conversation = new Conversation();
                yieldCPU();
                StringBuffer messageDBIDBuffer = new StringBuffer("");
                mJDBCUpdateActor.addNoun(message, conversationDBID, messageDBIDBuffer, forceUpdate);
                if (messageDBIDBuffer.length() == 0) {
                    // addNoun returns the message DBID it added to the
                    // database
                    throw new DataStoreException("error getting the message DBID.", null);
                }
                // The buffer must hold only a decimal id. For example, "42" gives 42; anything
                // else throws NumberFormatException.
                int messageDBID = Integer.parseInt(messageDBIDBuffer.toString());

                conversation.setID(message.getTopic());
                conversation.setName(message.getTopic());

                // Next up, lets do the sender and the recipients...
                Person sender = inEvent.getMailSender();
                int senderDBID = -1;
                StringBuffer nounDBIDBuffer = new StringBuffer("");
                Person recipient = null;
                if (sender != null) {
                    String newName = sender.getName();
                    String senderId = sender.getID();
                    // Check our local cache for this person before
                    // walking
                    // off to the database.
                    String existingName = (String) mPersonCache.get(senderId);
                    if (existingName == null) {
                        // We don't have the element in our cache
                        newPeople.put(senderId, newName);
                        // The person row is written whether or not the name is cached. The cache
                        // only decides whether a better display name replaces the stored one.
                        mJDBCUpdateActor.addNoun(sender, nounDBIDBuffer, forceUpdate);
                    }
                    else {
                        // We have to figure out if this is an "improved"
                        // name
                        // for the person in question.
                        mJDBCUpdateActor.addNoun(sender, nounDBIDBuffer, forceUpdate);
                        // Only a different name that isBetterName prefers triggers the rename.
                        if (!existingName.equals(newName) && isBetterName(newName, existingName)) {
                            // Name looks better than current one
                            newPeople.put(senderId, newName);
                            // newName becomes the new Better Name !
                            recipient = new Person();
                            recipient.setID(senderId);
                            recipient.setName(newName);
                            mJDBCUpdateActor.modifyNoun(senderId, recipient);

                        }

                    }
                    if (nounDBIDBuffer.length() == 0) {
                        // addNoun returns the person DBID it added into
                        // the
                        // database
                        throw new DataStoreException("error getting the sender DBID.", null);
                    }
                    senderDBID = Integer.parseInt(nounDBIDBuffer.toString());
                    BaseRelation relation = null;
                    relation = new HasPeople();
                    relation.define(conversation, inEvent.getMailSender());
                    // the sender is a participant in this conversation.
                    mJDBCUpdateActor.addRelation(relation, conversationDBID, senderDBID);
                    recipient = null;
                }
                int recipientDBID = -1;
                // Recipients must be non-null; an empty Vector adds no participants. Attachments
                // below may be null.
                Enumeration recipients = inEvent.getMailRecipients().elements();
                BaseRelation relation = null;
                // One HasPeople instance is redefined for each recipient, so addRelation must use
                // it before the next define.
                relation = new HasPeople();
                while (recipients.hasMoreElements()) {
                    recipient = (Person) recipients.nextElement();
                    // Cleared for each person because addNoun appends the DBID to the buffer.
                    nounDBIDBuffer.delete(0, nounDBIDBuffer.length());
                    // Get the recipient's name
                    String newName = recipient.getName();
                    String recipientId = recipient.getID();
                    // Check our local cache for this person before
                    // walking
                    // off to the database.
                    String existingName = (String) mPersonCache.get(recipientId);
                    // No existing name so just add
                    if (existingName == null) {
                        newPeople.put(recipientId, newName);
                        mJDBCUpdateActor.addNoun(recipient, nounDBIDBuffer, forceUpdate);
                    }
                    else {
                        mJDBCUpdateActor.addNoun(recipient, nounDBIDBuffer, forceUpdate);
                        if (!existingName.equals(newName) && isBetterName(newName, existingName)) {
                            // Name looks better than current one
                            mLog.debug("##### about to replace person's oldName = " + existingName
                                    + " with new name = " + newName);
                            newPeople.put(recipientId, newName);
                            Person renamedRecipient = new Person();
                            renamedRecipient.setID(recipientId);
                            renamedRecipient.setName(newName);
                            mJDBCUpdateActor.modifyNoun(recipientId, renamedRecipient);
                        }
                    }
                    if (nounDBIDBuffer.length() == 0) {
                        // addNoun returns the person DBID it added into
                        // the
                        // database
                        throw new DataStoreException("error to get the recipient DBID.", null);
                    }
                    recipientDBID = Integer.parseInt(nounDBIDBuffer.toString());
                    relation.define(conversation, recipient);
                    // the recipient is a participant in this conversation.
                    mJDBCUpdateActor.addRelation(relation, conversationDBID, recipientDBID);
                }
                recipient = null;
                yieldCPU();
                if (null != inEvent.getMailAttachments()) {
                    Enumeration attachments = inEvent.getMailAttachments().elements();
                    BaseRelation attachRelation = new HasDocument();
                    StringBuffer retId = new StringBuffer("");
                    StringBuffer nounId = new StringBuffer();
                    SD_Document sdd = new SD_Document();

                    // Now we deal with the attachments that were sent with
                    // this message
                    while (attachments.hasMoreElements()) {
                        FileInstance attachment = (FileInstance) attachments.nextElement();
                        // The document is identified by the attachment's file name. Attachments
                        // with the same name therefore share one document in the conversation.
                        sdd.setID(attachment.getName());
                        sdd.setName(attachment.getName());
                        // Both out-buffers are cleared for each attachment. nounId feeds the
                        // conversation HasDocument relation, and retId feeds the message
                        // attachment relation.
                        retId.delete(0, retId.length());
                        nounId.delete(0, nounId.length());
                        mJDBCUpdateActor.addNoun(attachment, retId, nounId, forceUpdate);
                        if (nounId.length() == 0 || retId.length() == 0) {
                            // addNoun returns the attachments DBID
                            throw new DataStoreException("error to get the attachement DBID.", null);
                        }
                        int attachmentDBID = Integer.parseInt(nounId.toString());
                        // the attachment is a discussion document in this
                        // conversation
                        attachRelation.define(conversation, sdd);
                        mJDBCUpdateActor.addRelation(attachRelation, conversationDBID,
                                attachmentDBID);
                        int recipientDBid = Integer.parseInt(retId.toString());
                        mJDBCUpdateActor.addAttachmentRelation(messageDBID, recipientDBid);
                    }
                    sdd = null;
                    attachRelation = null;
                }
                txCommitted = true;
                // New or renamed people are cached only after every row of the message has been
                // written, so a failure earlier leaves the cache untouched.
                mPersonCache.putAll(newPeople);

                mConnectionActor.commitTransaction();
                // Marked after commit so the next mineFilenames reloads names that include the new
                // attachments.
                setFileNameCacheDirty(true);
            }
        }
        catch (DataStoreException ex) {
            throw DataStoreException.createError(null, ex);
        }
        finally {
            // Runs for failures and for the existing-message-without-forceUpdate path. A rollback
            // failure is only logged, so the original exception still propagates.
            if (!txCommitted) {
                try {
                    mConnectionActor.rollbackTransaction();
                }
                catch (DataStoreException roe) {
                    roe.logException("Exception rolling back mail message");
                }
            }
            mConnectionActor.endTransaction();
        }
    }

    public void doEvent(AddRelationEvent inEvent) throws DataStoreException {
        checkInitialized();
        try {
            mConnectionActor.startTransaction();
            BaseRelation relation = inEvent.mRelationToAdd;
            mJDBCUpdateActor.addRelation(relation);
            mConnectionActor.commitTransaction();
        }
        catch (DataStoreException ex) {
            mConnectionActor.rollbackTransaction();
            throw DataStoreException.createError(null, ex);
        }
        finally {
            mConnectionActor.endTransaction();
        }
    }

    public void doEvent(DeleteNounsByUrls inEvent) throws DataStoreException {
        checkInitialized();
        Collection urls = inEvent.getNounUrls();
        String nounType = inEvent.getNounType();
        // An empty or null URL collection, or a null type, is a no-op. The type is checked before
        // anything is deleted.
        if (urls == null || urls.size() == 0) { return; }
        if (nounType == null) { return; }
        if (nounType.equals(FileInstance.class.getName())
                || nounType.equals(Person.class.getName())
                || nounType.equals(MailMessage.class.getName())
                || nounType.equals(Conversation.class.getName())) {
            // known noun type in the deletion routine.
        }
        else {
            // unknown nountype.
            throw new DataStoreException("Unknown noun type.", null);
        }
        Iterator uit = null;
        uit = urls.iterator();
        while (uit.hasNext()) {
            String url = null;
            url = (String) uit.next();
            try {
                // Each URL is deleted in its own transaction. A failure stops the loop, and URLs
                // deleted before it stay deleted.
                mConnectionActor.startTransaction();
                mJDBCUpdateActor.deleteOnUrl(url, nounType);
                mConnectionActor.commitTransaction();
                // if the File instance is removed, we mark the filename
                // cache dirty,
                // so that it will get re-built from the database the
                // next time when we are going to query and use them.
                if (nounType.equals(FileInstance.class.getName())) {
                    setFileNameCacheDirty(true);
                }
            }
            catch (DataStoreException ex) {
                mConnectionActor.rollbackTransaction();
                throw ex;
            }
            finally {
                mConnectionActor.endTransaction();
            }
        }
    }

    public void doEvent(DoesNounExistEvent inEvent) throws DataStoreException {
        checkInitialized();
        BaseNoun nounToCheck = inEvent.getNounToCheck();
        // A null noun leaves the event's result unset.
        if (nounToCheck == null) { return; }
        boolean exist = mJDBCUpdateActor.nounExists(nounToCheck);
        if (exist) {
            inEvent.setResult(true);
        }
        else {
            inEvent.setResult(false);
        }
    }

    public void doEvent(GetConversationsForNoun inEvent) throws DataStoreException {
        checkInitialized();
        BaseNoun nounInQuestion = inEvent.getNoun();
        if (nounInQuestion == null) { throw new DataStoreException("Source Noun cannot be null",
                null); }
        List listOfConversationIDs = null;
        ArrayList docsAssociatedWithMessagesInConversation = new ArrayList();
        long timing = System.currentTimeMillis();
        // Only the file lookup also collects document ids, which are appended to the event's doc
        // list below.
        if (nounInQuestion instanceof FileInstance) {
            listOfConversationIDs = mJDBCQueryActor.getConversationIDsForFile(
                    (FileInstance) nounInQuestion, docsAssociatedWithMessagesInConversation);
            timing = System.currentTimeMillis() - timing;
            mTiming.info("getConversationIDsForFile takes: " + timing);
        }
        else if (nounInQuestion instanceof MailMessage) {
            listOfConversationIDs = mJDBCQueryActor
                    .getConversationIDsForMessage((MailMessage) nounInQuestion);
            timing = System.currentTimeMillis() - timing;
            mTiming.info("getConversationIDsForMessage takes: " + timing);
        }
        else if (nounInQuestion instanceof Person) {
            listOfConversationIDs = mJDBCQueryActor.getConversationIDsForPerson((Person) nounInQuestion);
            timing = System.currentTimeMillis() - timing;
            mTiming.info("getConversationIDsForPerson takes: " + timing);
        }
        else {
            // Unknown noun types are logged and the handler returns without touching the event
            // lists.
            mLog.warn("Datastore: Herkamer alert! Don't know about: "
                    + nounInQuestion.getClass().getName());
        }
        if (listOfConversationIDs == null) { return; }
        int conv_id;
        Conversation conv = null;
        List conversationsList = new ArrayList();
        for (Iterator conversationIterator = listOfConversationIDs.iterator(); conversationIterator
                .hasNext();) {
            conv_id = ((Integer) conversationIterator.next()).intValue();
            try {
                // A conversation that fails to load is logged and left out, and the rest are still
                // returned.
                conv = (Conversation) mJDBCQueryActor.getNoun(conv_id, "CONVERSATIONS");
                conversationsList.add(conv);
            }
            catch (SQLException ex) {
                mLog.warn("SQL Exception getting conversation", ex);
            }
        } // while there are more conversations to get
        // sort what we gots here
        Collections.sort(conversationsList, new ConversationDateComparator());
        yieldCPU();
        List myConversations = inEvent.getConversations();
        if (conversationsList != null && conversationsList.size() > 0) {
            Date date = ((Conversation) conversationsList.get(0)).getLastMessageDate();
            Iterator it = conversationsList.iterator();
            while (it.hasNext()) {
                Conversation conversation = (Conversation) it.next();
                myConversations.add(conversation);
            }
        }
        // Results are appended to the event's lists, not substituted for them.
        inEvent.getDocList().addAll(docsAssociatedWithMessagesInConversation);
        yieldCPU();
    }

    public void doEvent(GetFileNames inEvent) throws DataStoreException {
        checkInitialized();
        mJDBCQueryActor.processEvent(inEvent);
    }

    public void doEvent(GetFullLegendDataFromJDBCMgr inEvent) throws DataStoreException {
        checkInitialized();
        BaseNoun nounInQuestion = inEvent.mInNoun;
        if (nounInQuestion == null) { throw new DataStoreException("Source Noun cannot be null",
                null); }

        // ToDo 1: getMessageIDs_For_docs
        // 2. get MessageIDs_For_convIDs
        // 3. get person_ids for messages
        // 4. get file_ids for Docs_convs

        List conversationIds = inEvent.mInConversationIDs;
        ArrayList messages = null;
        ArrayList peopleForMsgs_and_Docs = null;
        ArrayList filesForMessages = null;
        ArrayList docIDS = inEvent.mInDocList;

        long startTiming = System.currentTimeMillis();
        long timing = startTiming;
        GetMessagesResult gmr = mJDBCQueryActor.getMessagesForConversations(conversationIds,
                inEvent.mMaxMessages);
        if (null != gmr) {
            messages = gmr.mMessageList;
            timing = System.currentTimeMillis() - timing;
            mTiming.info("get messages For the conversations takes: " + timing);
            inEvent.mUnusedConversations = gmr.mUnusedConversations;
        }
        else {
            messages = new ArrayList();
        }
        timing = System.currentTimeMillis();
        GetPeopleFilesResult gpfr = null;// get files and people
        // With no conversation ids, files and people come from the document list. Otherwise they
        // come from the conversations that getMessagesForConversations used, which mMaxMessages
        // limits.
        if (conversationIds.size() == 0) {
            gpfr = mJDBCQueryActor.getFilesForDocument(docIDS, nounInQuestion);
        }
        else {
            gpfr = mJDBCQueryActor.getPeopleFilesForConversations(gmr.mUsedConversations,
                    nounInQuestion);
        }
        peopleForMsgs_and_Docs = gpfr.mPersonList;
        filesForMessages = gpfr.mFileList;
        timing = System.currentTimeMillis() - timing;
        mTiming.info("get people and files For the conversations takes: " + timing);
        long timing1 = System.currentTimeMillis();
        // The raw conversation files are kept here; mOutFiles below receives the mined list, which
        // adds files with similar names.
        inEvent.mOutConversationFiles = filesForMessages;
        ArrayList minedMessageFiles = mineFilenames(filesForMessages, nounInQuestion);

        timing1 = System.currentTimeMillis() - timing1;
        mTiming.info("mineFilenames For the conversations takes: " + timing1);
        timing = System.currentTimeMillis() - startTiming;
        mTiming.info("get messages_files_people For the conversations takes: " + timing);

        mLog.debug("####: number of messages: " + messages.size());
        mLog.debug("####: number of files: " + filesForMessages.size());
        mLog.debug("####: number of people: " + peopleForMsgs_and_Docs.size());

        // if all the attributes retrieved are not null, we populate
        // them to the event and await a trip home.
        if (messages != null && filesForMessages != null && peopleForMsgs_and_Docs != null) {
            inEvent.mOutMessages = messages;
            inEvent.mOutPeople = peopleForMsgs_and_Docs;
            inEvent.mOutFiles = minedMessageFiles;
        }
        else {
            throw new DataStoreException("Messages, files or people ArrayLists are null!", null);
        }
    }

    public void doEvent(GetMsgCountOnContainerID inEvent) throws DataStoreException {
        checkInitialized();
        mJDBCQueryActor.processEvent(inEvent);
    }

    public void doEvent(GetMsgUrlsOnContainerID inEvent) throws DataStoreException {
        checkInitialized();
        mJDBCQueryActor.processEvent(inEvent);
    }

    public void doEvent(GetNoun inEvent) throws DataStoreException {
        checkInitialized();
        mJDBCQueryActor.processEvent(inEvent);
    }

    public void doEvent(GetRelatedNouns inEvent) throws DataStoreException {
        checkInitialized();
        mJDBCQueryActor.processEvent(inEvent);
    }

    public void doEvent(IterateNouns inEvent) throws DataStoreException {
        checkInitialized();
        mJDBCQueryActor.processEvent(inEvent);
    }

    public void doEvent(ModifyNoun inEvent) throws DataStoreException {
        checkInitialized();
        String nounIdToChange = inEvent.getOldId();
        BaseNoun updateWithNoun = inEvent.getNoun();
        try {
            mConnectionActor.startTransaction();
            // A missing noun throws, so the transaction rolls back and nothing changes.
            if (mJDBCUpdateActor.nounExists(nounIdToChange, updateWithNoun)) {
                mJDBCUpdateActor.modifyNoun(nounIdToChange, updateWithNoun);
            }
            else {
                throw new DataStoreException("Noun does not exist in database", null);
            }
            mConnectionActor.commitTransaction();
            if (updateWithNoun instanceof FileInstance) {
                setFileNameCacheDirty(true);
            }
            yieldCPU();
        }
        catch (DataStoreException ex) {
            mConnectionActor.rollbackTransaction();
            throw DataStoreException.createError(null, ex);
        }
        finally {
            mConnectionActor.endTransaction();
        }
    }

    /**
     * This query first of all builds a template class with the
     * necessary parts of the incoming template object and run a
     * JDBCQueryActor.doEvent(QueryNouns) to get all the nouns that have
     * the same type and name as the one being passed in. If the noun
     * being passed in is file instance, mail message or person, it will
     * construct the template instance, and call QueryNouns to get all the
     * deleted nouns out of the database and will delete these nouns from
     * database.
     * 
     * @param inEvent
     * @throws DataStoreException
     */
    public void doEvent(QueryDeleteNouns inEvent) throws DataStoreException {
        BaseNoun templateObject = inEvent.mInTemplateObject;
        mLog.debug("!!!!: JDBCStorageMgr:QueryDeleteNoun: " + "noun_name = "
                + templateObject.getName() + " " + "noun_id =" + templateObject.getID());

        checkInitialized();
        String urlId = templateObject.getID();

        QueryNouns queryNouns;

        BaseNoun templateNoun = null;

        // The template keeps only the fields copied here, so QueryNouns matches on them alone.
        if (templateObject instanceof FileInstance) {
            templateNoun = new FileInstance();
            templateNoun.setID(templateObject.getID());
            templateNoun.setName(templateObject.getName());
            ((FileInstance) templateNoun).setPath(((FileInstance) templateObject).getPath());
            // Marked dirty before the deletion, even when nothing ends up deleted.
            setFileNameCacheDirty(true);
        }
        else if (templateObject instanceof MailMessage) {
            templateNoun = new MailMessage();
            templateNoun.setID(templateObject.getID());
            templateNoun.setName(templateObject.getName());
            // we only use the following two condition to query
            // the noun to be deleted
            // since we are not able to get all the relationships in
            // mail message pointing back to this mail message.
            ((MailMessage) templateNoun).setSubject(((MailMessage) templateObject).getSubject());
            ((MailMessage) templateNoun).setTopic(((MailMessage) templateObject).getTopic());
        }
        else if (templateObject instanceof Person) {
            templateNoun = new Person();
            templateNoun.setID(templateObject.getID());
            templateNoun.setName(templateObject.getName());
        }
        else {
            templateNoun = templateObject;
        }

        queryNouns = new QueryNouns(this);
        queryNouns.mInTemplateObject = templateNoun;

        doEvent(queryNouns);
        List matchedNouns = queryNouns.mOutNounList;
        List deletedNouns = null;
        // With an id, only exact id matches are deleted. With a null id, everything the template
        // matches is deleted.
        if (null != urlId) {
            deletedNouns = new ArrayList();
            int size = matchedNouns.size();
            BaseNoun noun = null;
            for (int i = 0; i < size; i++) {
                noun = (BaseNoun) matchedNouns.get(i);
                if (urlId.equals(noun.getID())) {
                    deletedNouns.add(noun);
                }
            }
        }
        else {
            deletedNouns = matchedNouns;
        }
        int size = deletedNouns.size();
        mLog.debug("!!!!:JDBCMGR:number of deleted nouns = " + size + ":urlID=" + urlId);
        if (size <= 0) { return; }
        try {
            // All deletions share one transaction. A noun without a "DBID" property, or of an
            // unsupported type, rolls back the whole batch.
            mConnectionActor.startTransaction();
            for (int i = 0; i < size; i++) {
                BaseNoun noun = (BaseNoun) deletedNouns.get(i);
                Integer nounIDInDatabase = (Integer) noun.getProperty("DBID");
                if (null == nounIDInDatabase) { throw new DataStoreException(
                        "No dbid found for the deleted nouns.", null); }
                if (noun instanceof MailMessage) {
                    mJDBCUpdateActor.deleteOnId(nounIDInDatabase, mNounLookup
                            .getIDFromClassName(MailMessage.class.getName()));
                }
                else if (noun instanceof FileInstance) {

                    mJDBCUpdateActor.deleteOnId(nounIDInDatabase, mNounLookup
                            .getIDFromClassName(FileInstance.class.getName()));
                }
                else if (noun instanceof Person) {
                    mJDBCUpdateActor.deleteOnId(nounIDInDatabase, mNounLookup
                            .getIDFromClassName(Person.class.getName()));
                }
                else {
                    throw new DataStoreException(
                            "deletion on the noun type is not supported yet.", null);
                }
            }
            mConnectionActor.commitTransaction();
        }
        catch (DataStoreException ex) {
            mConnectionActor.rollbackTransaction();
            throw ex;
        }
        finally {
            mConnectionActor.endTransaction();
        }
    }

    public void doEvent(QueryNouns inEvent) throws DataStoreException {
        checkInitialized();
        mJDBCQueryActor.processEvent(inEvent);
    }

    public void doEvent(RemoveAllNouns inEvent) throws DataStoreException {
        checkInitialized();
        try {
            yieldCPU();
            mConnectionActor.startTransaction();
            // The database is rebuilt inside a transaction, so a failure rolls back. The file name
            // cache is marked dirty only after a successful commit.
            mConnectionActor.recreateDB();
            mConnectionActor.commitTransaction();
            setFileNameCacheDirty(true);
            yieldCPU();
        }
        catch (DataStoreException ex) {
            mConnectionActor.rollbackTransaction();
            throw DataStoreException.createError(null, ex);
        }
        finally {
            mConnectionActor.endTransaction();
        }
    }

    public void doEvent(ShutdownDBEvent inEvent) throws DataStoreException {
        checkInitialized();
        try {
            yieldCPU();
            // turn the flag off at the JDBCMgr level.
            mInitComplete = false;
            mConnectionActor.shutdownDB();
            yieldCPU();
        }
        catch (DataStoreException ex) {
            throw DataStoreException.createError(null, ex);
        }
    }

    /*
     * Synchronizes attachment relations in JDBC. This deals with the
     * situation where an Outlook attachment is saved into a different
     * path and the crawling of its new file would put a duplicate file
     * instance in the database.
     * 
     * @see com.obnetia.event.SyncFileRelationInJDBC
     */
    public void doEvent(SyncFileRelationInJDBC inEvent) throws DataStoreException {
        checkInitialized();

        try {
            yieldCPU();
            setFileNameCacheDirty(true);

            mConnectionActor.startTransaction();

            // retrieve all the relevant information.
            FileInstance attachment = inEvent.mTarget;
            FileInstance messageInstance = inEvent.mSource;
            // Only HasRevision, HasRendition and HasInstance are accepted. Anything else aborts
            // before any write.
            String relationName = inEvent.mRelationName;

            // check if the existing relation name is recognized.
            if (!relationName.equals(HasRevision.class.getName())
                    && !relationName.equals(HasRendition.class.getName())
                    && !relationName.equals(HasInstance.class.getName()))
                throw new DataStoreException("the given file relation name is unknown.", null);

            String newRelationName = null;
            int docRelationType = -1;
            StringBuffer targetFileInstanceId = null;
            targetFileInstanceId = new StringBuffer();
            StringBuffer sourceFileInstanceiId = null;
            sourceFileInstanceiId = new StringBuffer();

            // first if the messageInstance is a filesystem document,
            // crawl it in anyway.
            // if it's to synchronize a database savvy doc (e.g.
            // outlook:// file instance), we need to check up the ID of
            // the messageInstance in the database.
            if (messageInstance.getID().toLowerCase().startsWith("file://")) {
                // for a file system savvy email message, just re-crawl
                // the email message anyway.
                mJDBCUpdateActor.addNoun(messageInstance, targetFileInstanceId,
                        sourceFileInstanceiId, false);
            }
            // for an originally non-file-system email file instance in
            // the database,
            // get the file relation of the new attachment updated into
            // the database.
            else {
                // On this path the message is only looked up. targetFileInstanceId receives its
                // DBID, and the source id is read from docrelations below.
                boolean messageExists = mJDBCUpdateActor.nounExists(messageInstance.getID(),
                        FileInstance.class.getName(), targetFileInstanceId);

                // check if the outlook email message and the attachment
                // file does not exist in the database.
                if (!messageExists) {
                    mLog
                            .info("The email message and the attachment file do not exist in the database yet.");
                    // Nothing has been written in this transaction yet, so returning here leaves
                    // the database as it was.
                    return;
                }
                // o/w, the outlook email message instance exists in
                // the database, so retrieve the existing relation between
                // the attachment and the message.
                else {
                    int targetFileID = 0;
                    if (targetFileInstanceId.length() > 0) {
                        targetFileID = Integer.parseInt(targetFileInstanceId.toString());
                    }
                    else
                        throw new DataStoreException("failed to obtain target file dbid.", null);

                    // we retrieve the relation between the attachment and
                    // the file.
                    try {
                        // Only the first row is used if the file is the target of more than one
                        // relation.
                        String preQuery = "select source_noun_id from docrelations where target_noun_id = "
                                + targetFileID;
                        ResultSet existingRelation = mConnectionActor.executeQuery(preQuery);

                        if (existingRelation.next()) {
                            sourceFileInstanceiId.append(existingRelation.getInt("source_noun_id"));
                        }
                        else
                            throw new DataStoreException("error to find the doc relation.", null);
                    }
                    catch (SQLException ex) {
                        throw new DataStoreException("Error Syncing File Relation", ex);
                    }
                }
            }
            // Both branches must leave decimal DBIDs in the two buffers, or these parses throw.
            int targetFileId = Integer.parseInt(targetFileInstanceId.toString());
            int sourceFileId = Integer.parseInt(sourceFileInstanceiId.toString());

            yieldCPU();

            // now let's checkout the existing file relation type between
            // the message and the attachment
            // from the docrelations table.
            StringBuffer retId = new StringBuffer();
            StringBuffer relationIdBuffer = new StringBuffer();
            StringBuffer existingRelationQuery = new StringBuffer(
                    "select relation_type from docrelations where source_noun_id = ");
            existingRelationQuery.append(sourceFileId);
            existingRelationQuery.append(" and target_noun_id = ");
            existingRelationQuery.append(targetFileId);

            int existingRelationType = -1;
            ResultSet existingRelation = null;
            try {
                existingRelation = mConnectionActor.executeQuery(existingRelationQuery.toString());
                if (existingRelation.next()) {
                    existingRelationType = existingRelation.getInt("relation_type");
                }
                else
                    throw new DataStoreException("error to find the doc relation type.", null);
            }
            catch (SQLException ex) {
                throw new DataStoreException("error to find the doc relation type.", ex);
            }

            newRelationName = null;
            docRelationType = -1;

            // Decision table for the relation to store. If the existing relation is HasInstance,
            // the requested name is used. If it is HasRendition, the result stays HasRendition. If
            // it is HasRevision, the requested name is used unless it is HasInstance, which
            // becomes HasRevision. A HasInstance request therefore never replaces a stronger
            // existing relation.
            docRelationType = mRelationLookup.getClassIDFromName(HasInstance.class.getName());
            int revisionType = mRelationLookup
                    .getClassIDFromName(HasRevision.class.getName());
            int translationType = mRelationLookup
                    .getClassIDFromName(HasRendition.class.getName());

            // retrieve the right relation type based the new and old
            // relation types.
            if (existingRelationType == docRelationType) {
                newRelationName = relationName;
            }
            else if (existingRelationType == translationType) {
                newRelationName = HasRendition.class.getName();
            }
            else if (existingRelationType == revisionType) {
                if (!relationName.equals(HasInstance.class.getName())) {
                    newRelationName = relationName;
                }
                else {
                    newRelationName = HasRevision.class.getName();
                }
            }
            else
                throw new DataStoreException("no such doc relations.", null);

            // When the attachment is already stored, every docrelations row that targets it is
            // deleted and re-added under the chosen relation. Otherwise it is added as a new file
            // with -1 as its id.
            if (mJDBCUpdateActor
                    .nounExists(attachment.getID(), FileInstance.class.getName(), retId)) {
                if (retId.length() > 0) {
                    targetFileId = Integer.parseInt(retId.toString());
                }
                else
                    throw new DataStoreException("failed to obtain target file dbid.", null);

                // delete the wrong relation
                StringBuffer errRelationDel = new StringBuffer(
                        "delete from docrelations where target_noun_id = ");
                errRelationDel.append(retId);
                try {
                    mConnectionActor.executeUpdate(errRelationDel.toString());
                }
                catch (SQLException sqle) {
                    throw new DataStoreException("Error deleting relation", sqle);
                }
                mJDBCUpdateActor.addFileNoun(attachment, true, sourceFileId, newRelationName,
                        targetFileId);
            }
            else {
                mJDBCUpdateActor.addFileNoun(attachment, false, sourceFileId, newRelationName, -1);
            }
            mConnectionActor.commitTransaction();
            yieldCPU();
        }
        catch (DataStoreException ex) {
            // if an exception is caught, rollback.
            mConnectionActor.rollbackTransaction();
            throw ex;
        }
        finally {
            mConnectionActor.endTransaction();
        }
    }

    /**
     * Unlike the doEvent handlers, this does not wait for init, and it uses mConnectionActor
     * directly.
     */
    public void dropDB() throws DataStoreException {
        try {
            yieldCPU();

            mConnectionActor.startTransaction();
            mConnectionActor.dropDB();
            mConnectionActor.commitTransaction();
            setFileNameCacheDirty(true);
            yieldCPU();
        }
        catch (DataStoreException ex) {
            mConnectionActor.rollbackTransaction();
            throw DataStoreException.createError(null, ex);
        }
        finally {
            mConnectionActor.endTransaction();
        }
    }

    private void fineTopic(MailMessage message) {
        String topicToFine = message.getTopic();
        if (topicToFine == null || topicToFine.length() == 0) { return; }
        String topic = topicToFine.trim();
        String topicTemp = topic.toLowerCase();
        // Strips at most one leading "re:", then one "fwd:", then one "fw:", case-insensitive and
        // trimmed. For example, " Re: Fwd: Lunch " becomes "Lunch", while "Re: Re: x" becomes "Re:
        // x". The topic is left unchanged unless it starts with one of the prefixes.
        int seaFirstRep = topicTemp.startsWith("re:") ? 0 : -1;
        int seaFirstRep1 = topicTemp.startsWith("fw:") || topicTemp.startsWith("fwd:") ? 0 : -1;
        if (seaFirstRep < 0 && seaFirstRep1 < 0) { return; }
        if (seaFirstRep >= 0) {
            topic = topic.substring(seaFirstRep + "re:".length()).trim();
        }
        seaFirstRep = topic.toLowerCase().startsWith("fwd:") ? 0 : -1;
        if (seaFirstRep >= 0) {
            topic = topic.substring(seaFirstRep + "fwd:".length()).trim();
        }
        seaFirstRep = topic.toLowerCase().startsWith("fw:") ? 0 : -1;
        if (seaFirstRep >= 0) {
            topic = topic.substring(seaFirstRep + "fw:".length());
        }
        topic = topic.trim();
        message.setTopic(topic);
    }

    /**
     * Sets a topic only when none is set, falling back from subject to digest to body text to
     * "Empty Message.". An empty but non-null subject gives an empty topic.
     */
    private void generateTopic(MailMessage mmToStamp) {
        String topic = mmToStamp.getTopic();
        if (topic == null || topic.length() == 0) {
            topic = mmToStamp.getSubject();
            if (topic == null) {
                topic = mmToStamp.getDigest();
                if (topic == null) {
                    topic = mmToStamp.getBodyText();
                    if (topic == null) {
                        topic = "Empty Message.";
                    }
                }
            }
            else {
                // Strips a single "re:" or "fw:"; both are 3 characters, so one length serves for
                // either. "Fwd:" is left for fineTopic.
                String topicTemp = topic.toLowerCase();
                int seaFirstRep = topicTemp.startsWith("re:") ? 0 : -1;
                if (seaFirstRep < 0) {
                    seaFirstRep = topicTemp.startsWith("fw:") ? 0 : -1;
                }
                if (seaFirstRep < 0) {
                    // do nothing
                }
                else {
                    topic = topic.substring(seaFirstRep + "re:".length()).trim();
                }
            }
        }
        mmToStamp.setTopic(topic);
    }

    public static JDBCStorageManager getJDBCMgrSingleton() throws SixDegreesException {
        synchronized (JDBCStorageManager.JDBCMgrSyncLock) {
            // Every call, including the first, adds a reference that must be matched by one
            // releaseJDBCStorageMgr.
            referCount++;
            if (mSingleton == null) {
                mSingleton = new JDBCStorageManager();
                return mSingleton;
            }
            return mSingleton;
        }
    }

    public int getPriority(Class inEvent) {
        return 0;
    }

    private void getSimilarNamesForFile(FileInstance nounInQuestion, HashMap dirtyFileNames,
            BaseNoun originalNounInQuestion, HashMap retFileNameMatches) throws DataStoreException {

        String fileNameToMatch = nounInQuestion.getName();

        HashMap savedFileNameCache = dirtyFileNames;
        Iterator mapIt = savedFileNameCache.keySet().iterator();
        String tempName = null;
        String currentID = null;
        // run through all the filenames in our database.
        while (mapIt.hasNext()) {
            currentID = (String) mapIt.next();
            tempName = (String) savedFileNameCache.get(currentID);
            // The noun in question is skipped when it has an id. When its id is null, every
            // similar name matches.
            if (SimilarityChecker.haveSimilarNames(fileNameToMatch, tempName)) {
                // file names are similar.
                if (originalNounInQuestion.getID() == null) {
                    addFileMatch(retFileNameMatches, currentID, "Similar Name");
                }
                else if (currentID.equals(originalNounInQuestion.getID())) {
                    // it's the same file just skip it.
                }
                else {
                    addFileMatch(retFileNameMatches, currentID, "Similar Name");
                }
            }
        }
        yieldCPU();
    }

    private void initConnection() throws DataStoreException {
        mConnectionActor = new JDBCConnectionActor();
        boolean connected = false;
        // Retries without limit while the database answers with DatabaseTimeoutException. Any
        // other DataStoreException ends init and is stored as mInitException.
        while (!connected) {
            try {
                mConnectionActor.getConnection();
                connected = true;
            }
            catch (DatabaseTimeoutException ex) {
                // retry until the DB responds.
            }
        }
    }

    /**
     * The update actor takes the query actor, so the query actor is built first.
     */
    private void initStorageManager() throws DataStoreException {
        mJDBCQueryActor = new JDBCQueryActor(mConnectionActor);
        mJDBCUpdateActor = new JDBCUpdateActor(mConnectionActor, mJDBCQueryActor);

        mNounLookup = mConnectionActor.getNounTypeLookup();
        mRelationLookup = mConnectionActor.getRelationTypeLookup();

        mMsgStoreLookup = MsgStoreLookup.getMsgStoreLookup();
        mPersonCache = new HashMap();
        // Fills the id-to-name map that AddMailMessage checks before deciding on renames.
        mJDBCQueryActor.loadPersonNameCache(mPersonCache);
        // The first mineFilenames call loads names from the database.
        setFileNameCacheDirty(true);
    }

    /**
     * We're comparing two names: A new name (with or without bad
     * characters) and an existing name (ran thru this method before).
     * Where we return true, we are saying this is a better name (newName)
     * than the old name (existingName).
     * 
     * @param newName
     * @param existingName
     * @return
     */
    private boolean isBetterName(String newName, String existingName) {
        // if the newName is null, return false;
        if (newName == null) { return false; }
        // if the newName is not null but the existName does not
        // exist
        // and return true.
        else if (existingName == null) { return true; }
        // if the newName contains the @ character, then it is
        // probably an e-mail address, which is worse
        // than any convention of the old Name. So return false.
        else if (newName.lastIndexOf("@") >= 0) { return false; }
        // if the newName does not contain the @ character, and
        // the
        // existingName has the @ character, then the newName is
        // supposed to be better.
        else if (existingName.lastIndexOf("@") >= 0) { return true; }
        // if the newName does not contain a space, then
        // the
        // newName is worse.
        else if (newName.lastIndexOf(" ") < 0) { return false; }
        // if the existingName does not contain a space, the
        // newName is better.
        else if (existingName.lastIndexOf(" ") < 0) { return true; }
        // otherwise use the newName as long as it has mixed
        // capitalization and the existingName does not.
        else if (!newName.equals(newName.toLowerCase())
                && !newName.equals(newName.toUpperCase())) {
            // Reached only when both names have a space and neither has '@'. The new name wins
            // only if it is mixed case and the old one is not. For example, "Mixed Case" replaces
            // "ALL CAPS", but "Mixed Case" never replaces "Other Mixed".
            if (!existingName.equals(existingName.toLowerCase())
                    && !existingName.equals(existingName.toUpperCase())) {

                return false;
            }
            else {
                return true;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Returns the source files plus stored files with similar names, in HashMap order. Each file
     * appears once, keyed by id.
     */
    private ArrayList mineFilenames(List inSourceFiles, BaseNoun originalNounInQuestion)
            throws DataStoreException {
        HashMap fileMatches = new HashMap();
        ArrayList matchMetaArray = new ArrayList();

        // Copied so the original noun can be appended without changing the caller's list.
        List sourceFiles = new ArrayList(inSourceFiles);

        // With no source files, a FileInstance without a path is matched by name only and is not
        // itself returned. One with a path is treated as the single source file. Any other noun
        // gets an empty list.
        if (sourceFiles.size() == 0 && (originalNounInQuestion instanceof FileInstance)) {
            // only one file is needed to be searched against
            FileInstance tempFI = (FileInstance) originalNounInQuestion;
            if (tempFI.getPath() == null) {
                // if the source file does not exist,
                // do the filenames matching operation
                // against it only.
                HashMap savedFileNameCache = null;
                // The reload runs under the same lock as setFileNameCacheDirty. A write that marks
                // the cache dirty therefore cannot be cleared by a reload that started before it.
                synchronized (mFileNameCacheLock) {
                    if (isFileNameCacheDirty) {
                        GetFileNames getFileNames = new GetFileNames(this);
                        doEvent(getFileNames);
                        mFileNameCache = getFileNames.mOutFiles;
                        isFileNameCacheDirty = false;
                    }
                }
                savedFileNameCache = mFileNameCache;

                HashMap retFileNameMatches = new HashMap();
                getSimilarNamesForFile(tempFI, savedFileNameCache, originalNounInQuestion,
                        retFileNameMatches);
                matchMetaArray.addAll(retFileNameMatches.values());
                return matchMetaArray;
            }
            else
                sourceFiles.add(originalNounInQuestion);
        }
        else if (sourceFiles.size() == 0)
            return matchMetaArray;

        yieldCPU();

        Iterator sit = sourceFiles.iterator();
        while (sit.hasNext()) {
            FileInstance fs = (FileInstance) sit.next();
            // The source files go in first. addFileMatch skips ids already present, so a source
            // file keeps its own entry rather than a "Similar Name" copy.
            fileMatches.put(fs.getID(), fs);
        }
        FileInstance tempFI = null;

        // get all the files from the database.
        HashMap savedFileNameCache = null;
        synchronized (mFileNameCacheLock) {
            if (isFileNameCacheDirty) {
                GetFileNames getFileNames = new GetFileNames(this);
                doEvent(getFileNames);
                mFileNameCache = getFileNames.mOutFiles;
                isFileNameCacheDirty = false;
            }
        }
        savedFileNameCache = mFileNameCache;

        // if the original noun is not a file, match each of the
        // source files; otherwise match the original file.
        if (!(originalNounInQuestion instanceof FileInstance)) {
            Iterator tIt = sourceFiles.iterator();
            while (tIt.hasNext()) {
                tempFI = (FileInstance) tIt.next();
                getSimilarNamesForFile(tempFI, savedFileNameCache, originalNounInQuestion,
                        fileMatches);

            }
        }
        else {
            getSimilarNamesForFile((FileInstance) originalNounInQuestion, savedFileNameCache,
                    originalNounInQuestion, fileMatches);

        }

        // look at the path of the original noun in question
        if (originalNounInQuestion instanceof FileInstance) {
            tempFI = (FileInstance) originalNounInQuestion;
            String prefixOfQuestionedOne = URLGenerator.determineURLType(tempFI.getID());
            // Files with either of these two URL types are returned as the active file even
            // without a path.
            if ("outlook_file:/".equals(prefixOfQuestionedOne)
                    || "entourage_file:/".equals(prefixOfQuestionedOne)) {
                // Outlook and Entourage attachments are always part of
                // the result as the active file.
                tempFI.setRelation("Active File");
                fileMatches.put(tempFI.getID(), tempFI);
            }
            String originalNounInQuestionPath = tempFI.getPath();

            // if the original file instance object in
            // question has a path info,
            // we use this path info to get the last-modified
            // date,
            // regardless if we find the obj in the database.
            if (null != originalNounInQuestionPath) {
                tempFI.setRelation("Active File");

                // if the original file instance in question
                // does not have a size info.,
                // we use a size info. got from
                // java.io.File.
                // If the URL type of the file is not a local
                // file, do
                // nothing.
                if (prefixOfQuestionedOne.equals("file://")
                        && !originalNounInQuestionPath.toLowerCase().startsWith("http")) {
                    File osFile = new File(originalNounInQuestionPath);
                    long osfilelength = 0;
                    // A size of null or 0 is filled from disk. java.io.File reports 0 for length
                    // and lastModified when the file is missing, so a missing file gets size 0 and
                    // a date at the epoch.
                    if (tempFI.getSize() == null || tempFI.getSize().longValue() == 0) {
                        osfilelength = osFile.length();
                        tempFI.setSize(new Long(osfilelength));
                    }
                    if (tempFI.getLastModified() == null) {
                        tempFI.setLastModified(new Date(osFile.lastModified()));
                    }
                }

                // The original noun is put last, replacing any similar-name entry with the same
                // id.
                fileMatches.put(tempFI.getID(), tempFI);
            }
        }

        matchMetaArray.addAll(fileMatches.values());

        yieldCPU();

        return matchMetaArray;
    }

    public void releaseJDBCStorageMgr() {

        synchronized (JDBCMgrSyncLock) {
            // The last release closes the connection and clears mSingleton. The next
            // getJDBCMgrSingleton then builds a fresh manager with its own init thread.
            if (referCount > 1) {
                // we release a reference to the JDBCMgr
                referCount--;
            }

            else if (referCount < 1) {
                // log it and return. Nothing to do. User of the
                // JDBC
                // mgr should check this value to ensure the
                // JDBCMgr is not used.
                mLog.error("JDBCStorageManager reference counter becomes negative !");

            }
            else { // just 1 left. Use is done. We need to
                // close
                // down the jdbc connection.
                try {
                    // Failures while closing are logged, and the finally block still drops the
                    // reference, the singleton and the listener.
                    mConnectionActor.closeConnection();
                }
                catch (SQLException ex) {
                    mLog.error("Failed to close the db connection !", ex);
                }
                catch (Exception ex1) {
                    mLog.error("Uncaught exception closing down DB", ex1);
                }
                finally {
                    referCount--;
                    mConnectionActor = null;
                    mSingleton = null;
                    mEventManager.removeEventListener(mInitialListener);
                }
            }
        }
    }

    /**
     * Shares the reload lock in mineFilenames.
     */
    private void setFileNameCacheDirty(boolean isDirty) {
        synchronized (mFileNameCacheLock) {
            isFileNameCacheDirty = isDirty;
        }
    }

    /**
     * Sleeps 1 ms between long database steps to let other threads run. An interrupt is only
     * logged.
     */
    private void yieldCPU() {
        try {
            Thread.sleep(1);
        }
        catch (InterruptedException ex) {
            mLog.error("Exception Interrupting thread", ex);
        }
    }
}
