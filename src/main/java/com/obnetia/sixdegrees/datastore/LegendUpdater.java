package com.obnetia.sixdegrees.datastore;

import com.obnetia.SixDegreesException;
import com.obnetia.event.ActiveNounResultSetIsDirty;
import com.obnetia.event.AddMailMessage;
import com.obnetia.event.BaseListener;
import com.obnetia.event.EndSyncEvent;
import com.obnetia.event.EventManager;
import com.obnetia.event.GetAgentProperty;
import com.obnetia.event.GetConversationsForNoun;
import com.obnetia.event.GetEmailAgents;
import com.obnetia.event.GetFullLegendData;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.StartSyncEvent;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.Conversation;
import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.sixdegrees.nouns.Person;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * The purpose of this class is to listen for AddMailMessage events and to
 * notify the middle tier if new data should be retrieved
 */
public final class LegendUpdater implements BaseListener {
    static Category mLog = Category.getInstance(LegendUpdater.class);

    private EventManager mEventManager;

    /**
     * Holds the first email agent URL found, shared by every caller. resetEmailAgent clears it so
     * the next message looks it up again.
     */
    private static String mEmailAgentUrl = null;

    // singleton instance
    private static LegendUpdater mUpdater = null;

    /**
     * mSyncCount is the number of StartSyncEvents minus EndSyncEvents. mCurrentResultSetDirty
     * stays true from sendDirtyEvent until the next GetFullLegendData event.
     */
    private int mSyncCount = 0;
    private boolean mCurrentResultSetDirty = false;


    /**
     * Every event type gets the same priority, 0.
     */
    public int getPriority(Class cls) {
        return 0;
    }


    /**
     * resets the cached url of the email agent
     */
    public static void resetEmailAgent() {
        mEmailAgentUrl = null;
    }


    /***************************************************************************
     *********************** Singleton Related Methods *************************
     **************************************************************************/

    /** Returns the singleton instance of this class. This can not be called
     *  from outside of this package.
     *  @return a static singleton instance of the LegendUpdater class
     */
    static LegendUpdater getInstance()
    throws DataStoreException {
        // The instance is created on the first call. If the constructor throws, mUpdater stays
        // null and the next call tries again.
        if (mUpdater == null) {
            mUpdater = new LegendUpdater();
        }
        return mUpdater;
    }

    // not meant for public consumption
    private LegendUpdater()
    throws DataStoreException {

        try {
            mEventManager = EventManager.getEventManagerSingleton();
        } catch (NoEventManagerException nee) {
            ResourceBundle rb = ResourceBundle.getBundle(
                                     "com.obnetia.cantina.ExceptionResources",
                                     Locale.getDefault());
            String base = "noEventMgr  pkg";
            DataStoreException sde =
                    new DataStoreException(rb.getString(base),
                                           "noEventMgr",
                                           rb.getString("noEventMgr"));
            // Without an event manager this class can neither fire nor receive events, so the
            // failure is fatal.
            sde.setSeverity(SixDegreesException.kSeverity_Fatal);
            sde.setSourceException(nee);
            throw sde;
        }
    }

    /**
     * Matches on the first identifier the active person has: ID, then email address, then name. If
     * the active person has an ID, a differing ID returns false even when the emails match.
     * Returns false when the active noun is not a Person.
     */
    private boolean compareToActivePerson(Person currPerson) {
        LocalBrainLegendState state = LocalBrainLegendState.getInstance("|||devuser - Hardcoded");
        BaseNoun noun            = state.getActiveNoun();

        if (!(noun instanceof Person)) {
            return (false);
        }
        Person mPerson = (Person)noun;
        String id = mPerson.getID();

        if (id != null) {
            return (id.equals(currPerson.getID()));
        }

        id = mPerson.getEmailAddress();
        if (id != null) {
            return (id.equals(currPerson.getEmailAddress()));
        }

        id = mPerson.getName();
        if (id != null) {
            return (id.equals(currPerson.getName()));
        }

        return (false);
    }

    /**
     * Decides whether a new message may change the active noun's results. It stops at the first
     * match found and reports it through sendDirtyEvent.
     */
    public void doEvent(AddMailMessage event) throws SixDegreesException {

        // if a sync's in progress, don't do anything until it's complete
        // by then we've sent a "ResultSet Dirty" event, so we can get out
        if (mSyncCount != 0 && mCurrentResultSetDirty) {
            // The dirty state is already recorded, and EndSyncEvent will fire the event once the
            // last sync ends.
            return;
        }

        if (mEmailAgentUrl == null) {
            GetEmailAgents ge = new GetEmailAgents(this);
            mEventManager.fireEvent(ge);

            Vector v = ge.getUrls();

            // Nothing is cached here, so the lookup is repeated on the next message.
            if (v == null || v.size() == 0)  {
                // no agents yet, so no worries
                return;
            }

            if (v.size() > 1) {
                mLog.info("More than one email agent, this may not work correctly!");
            }

            // Only the first agent is used when several are registered.
            mEmailAgentUrl = (String)v.elementAt(0);
        }

        // check to see if the agent is done processing mail
        GetAgentProperty ga = new GetAgentProperty(this, mEmailAgentUrl, "TrollComplete");
        mEventManager.fireEvent(ga);

        Boolean boulean = (Boolean)ga.getProperty();
        // A missing property counts as false, meaning the agent is still processing and no checks
        // run yet.
        boolean doIt = (boulean != null)?boulean.booleanValue():false;

        if (!doIt) {
            return;
        }

        // the email can be related by either
        // the recipient
        // the sender
        // the subject of the message
        // a "similar" attachment

        LocalBrainLegendState state = LocalBrainLegendState.getInstance("|||devuser - Hardcoded");
        BaseNoun noun            = state.getActiveNoun();

        // This guard also ensures activeConversations is non-null for the size comparison at the
        // end.
        if (noun == null || state.getActiveConversations() == null) {
            // no reason to do the rest, since there's no data to change
            return;
        }

        // if person is direct correspondent with active noun, we should change resultset
        if (noun instanceof Person) {
            ((Person)noun).getID();

            // see if this person sent the message
            Person currPerson = event.getMailSender();
            if (currPerson != null) {
                if (compareToActivePerson(currPerson)) {
                    sendDirtyEvent();
                    return;
                }
            }

            Collection recipients = event.getMailRecipients();
            if (recipients != null) {
                for (Iterator iter = recipients.iterator(); iter.hasNext(); ) {
                    currPerson = (Person)iter.next();
                    if (compareToActivePerson(currPerson)) {
                        sendDirtyEvent();
                        return;
                    }
                }
            }

        }

        // first the subject
        String msgTopic = event.getMailMessage().getTopic();

        Iterator it;
        ArrayList activeConversations = state.getActiveConversations();
        if (activeConversations != null) {

           it = state.getActiveConversations().iterator();
           while (it.hasNext()) {
               Conversation convo = (Conversation)it.next();
               String convoName = convo.getName();
               // Only an exact match between topic and conversation name counts.
               if (convoName.equals(msgTopic)) {
                   // our noun relates to the message at hand
                   sendDirtyEvent();
                   return;
               }
           }
        }

        // now the attachments that resemble files of the active conversations
        Vector vAttachments = event.getMailAttachments();
        if (vAttachments != null && vAttachments.size() > 0) {
             it = vAttachments.iterator();
             while (it.hasNext()) {
                 FileInstance fi = (FileInstance)it.next();
                 // Every attachment is compared against every file recorded by cullFiles, using
                 // SimilarityChecker.haveSimilarNames on the file names.
                 AbstractList relFiles = state.getConversationFiles();
                 if (relFiles != null) {
                     Iterator it2 = relFiles.iterator();
                     while (it2.hasNext()) {
                         FileInstance relatedFile = (FileInstance)it2.next();
                         if (SimilarityChecker.haveSimilarNames(relatedFile.getName(), fi.getName())) {
                             sendDirtyEvent();
                             return;
                         }
                     }
                 }
             }
        }

        // check if the number of conversations for the active noun has changed
        ArrayList conversationList = null;
        // This is the last check because it needs a full event round trip. Only the counts are
        // compared, so a change in which conversations exist with the same total goes unnoticed.
        GetConversationsForNoun getConvos =
                                  new GetConversationsForNoun(this, noun);

        mEventManager.fireEvent(getConvos);
        conversationList  = getConvos.getConversations();

        if (conversationList.size() != activeConversations.size()) {
            // The shared state is updated before the dirty event, so a refetch sees the new
            // conversation and document lists.
            state.setActiveConversations(getConvos.getConversations());
            state.setActiveDocuments(getConvos.getDocList());
            sendDirtyEvent();
            return;
        }
    }

    /**
     * An unmatched end is logged and the count is clamped to 0. When the last sync ends and a
     * change was recorded during it, the deferred dirty event is fired now.
     */
    public void doEvent(EndSyncEvent event) throws SixDegreesException {
        mSyncCount--;
        if (mSyncCount < 0) {
            mLog.error("EndSyncEvent: Sync Count less than zero!");
            mSyncCount = 0;
        }

        if (mSyncCount == 0 && mCurrentResultSetDirty) {
            sendDirtyEvent();
        }
    }

    public void doEvent(GetFullLegendData event) {
        // Requesting the full legend data counts as consuming the pending change.
        mCurrentResultSetDirty = false;
    }

    public void doEvent(StartSyncEvent event) {
        mSyncCount++;
    }


    /**
     * Always records the change, but fires only when no sync is running. Otherwise
     * doEvent(EndSyncEvent) fires it later.
     */
    private void sendDirtyEvent() throws SixDegreesException {
        mCurrentResultSetDirty = true;
        if (mSyncCount == 0) {
            ActiveNounResultSetIsDirty andd = new ActiveNounResultSetIsDirty(this);
            mEventManager.fireEvent(andd);
        }
    }
}
