package com.obnetia.sixdegrees.datastore;

import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.sixdegrees.nouns.MailMessage;
import com.obnetia.sixdegrees.nouns.Person;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * is a singleton that keeps the state of the LegendList: the active noun,
 * its conversations and the files and people already returned.

   mReturnedFiles: HashMap<String relation, HashMap hRel>
   where hRel is HashMap index is the noun ID
    and a value that can be ignored, never null
 */
public final class LocalBrainLegendState {

    // 1-THIS ONE IS ONLY REFERENCED THROUGH "getInstance(String)"
    private static LocalBrainLegendState mInstance = null;

    private BaseNoun mActiveNoun = null;
    private ArrayList mActiveConversations = null;
    private ArrayList mActiveDocumentList = null;
    private ArrayList mConversationFiles = new ArrayList();
    private HashMap mReturnedFiles = new HashMap();
    private HashMap mReturnedPeople = new HashMap();
    private List mUnusedConversations = null;
    // if number of new messages is too low, we increase the max and try again
    private int mMaxMessages = 5;

    // private constructor to enforce Singleton
    private LocalBrainLegendState(String sessionID)
    {
    }

    /**
     * Records the ID under the file's relation. The same ID under two relations makes two separate
     * entries, and repeating a call changes nothing.
     */
    public void addFileToList(FileInstance fi) {
        String rel = fi.getRelation();
        String id  = fi.getID();

        // check if there's already relations of this filename in the map
        HashMap hRel = null;
        if (!mReturnedFiles.containsKey(rel)) {
            hRel = new HashMap();
            mReturnedFiles.put(rel, hRel);
        } else {
            hRel = (HashMap)mReturnedFiles.get(rel);
        }
        hRel.put(id, id);
    }


    /**
     * Removes already-returned files from the caller's collection in place, so it must be
     * modifiable. New files are recorded and added to mConversationFiles, which LegendUpdater
     * compares attachments against. A second copy within the same collection is removed, because
     * the first copy was recorded.
     */
    public void cullFiles(Collection fileList) {

        FileInstance fi;
        String id;
        Iterator it = fileList.iterator();
        while (it.hasNext()) {
            fi = (FileInstance)it.next();
            id = fi.getID();

            if (isInLegendData(fi)) {
                it.remove();
            } else {
                addFileToList(fi);
                mConversationFiles.add(fi);
            }
        } //while (it.hasNext()) {
    }

    /**
     * People are keyed by ID only, with no relation. Removal happens in place and the first copy
     * wins.
     */
    public void cullPeople(Collection personList) {
        Person p;
        Iterator it = personList.iterator();
        String personID;
        Object o;
        while (it.hasNext()) {
            o = it.next();
            p = (Person)o;
            personID = p.getID();
            if (mReturnedPeople.containsKey(personID)) {
                it.remove();
            } else {
                mReturnedPeople.put(personID, personID);
            }
        }
    }


    public ArrayList getActiveConversations() {
        return mActiveConversations;
    }

    public ArrayList getActiveDocuments() {
        return mActiveDocumentList;
    }


    public BaseNoun getActiveNoun()  {
        return mActiveNoun;
    }

    public ArrayList getConversationFiles() {
        return mConversationFiles;
    }



    /* this is a singleton, the session id is not used yet
    */
    public static LocalBrainLegendState getInstance(String sessionID)
    {
        // Created lazily. sessionID is ignored, so every caller shares the same instance.
        if(mInstance == null)
        {
            mInstance = new LocalBrainLegendState(sessionID);
        }
        return mInstance;
    }

    /**
     * Each call doubles the limit before returning it, capped at 200. Starting from 5, calls
     * return 10, 20, 40, 80, 160, then 200 (320 is capped), and 200 from then on.
     */
    public int getMaxMessages() {
        int ceiling = 200;
        // in case only 5 messages where found, the next try gets 10, then 20, 40
        mMaxMessages  = Math.min(ceiling, mMaxMessages*2);
        return mMaxMessages;
    }

    public List getUnusedConversations() {
        return mUnusedConversations;
    }

    /**
     * method that checks whether the given noun differs from the active noun
     * this can be used to determine whether regenerating the fulllegenddata
     * structure is necessary
     * @param nounToTest
     * @return true if the noun is different
     */
    public boolean isActiveNounDifferent(BaseNoun nounToTest) {
        // Files are the same when name and path both match (null equals null), or when the test
        // file has no path and no ID and the names match. Mail is the same when the test URL is
        // null and the names match, or when the URLs are equal. Every other case, including two
        // nouns of different types, is the same only if both URLs are non-null and equal, so two
        // nouns without URLs always differ.
        boolean diff = true;

        if (mActiveNoun == null) {
            if (nounToTest == null)
                diff = false;
            else
                diff = true;
        } else {
            // a noun is identified by name/subject, path or url
            // Sometimes, when there is no
            // discrimatory url, we have to rely on the subject

            if (nounToTest == null) {
                diff = true;
            } else {
                // ok, we have 2 nouns to compare, are they the
                // same object type?
                String nName = mActiveNoun.getName();
                String tName = nounToTest.getName();
                if (nounToTest instanceof FileInstance &&
                    mActiveNoun instanceof FileInstance) {
                    String nPath = ((FileInstance)mActiveNoun).getPath();
                    String tPath = ((FileInstance)nounToTest).getPath();

                    if (tPath == null && nounToTest.getID() == null &&
                        stringsAreEqual(nName, tName)) {
                        diff = false;
                    } else if (stringsAreEqual(nName, tName) &&
                               stringsAreEqual(nPath, tPath)) {
                        diff = false;
                    }

                } else if (nounToTest instanceof MailMessage &&
                           mActiveNoun instanceof MailMessage) {
                    // for mail messages, the url is the discriminator

                    String tURL = nounToTest.getURL();
                    String nURL = mActiveNoun.getURL();
                    if (tURL == null &&
                        stringsAreEqual(nName, tName)) {
                        diff = false;
                    } else if (tURL != null && stringsAreEqual(tURL, nURL)) {
                        diff = false;
                    }
                } else {
                    // for all other nouns we rely on the url only
                    String tURL = nounToTest.getURL();
                    String nURL = mActiveNoun.getURL();
                    if (tURL != null && nURL != null && tURL.equals(nURL)) {
                        diff = false;
                    }
                }
            }

        }
        return diff;
    }

    /**
     * Only reads the map; nothing is recorded.
     */
    public boolean isInLegendData(FileInstance fi) {
        String rel = fi.getRelation();
        String id  = fi.getID();

        // check if there's already relations of this filename in the map
        HashMap hRel = null;
        if (!mReturnedFiles.containsKey(rel)) {
            return (false);
        }

        hRel = (HashMap)mReturnedFiles.get(rel);

        if (hRel.containsKey(id)) {
            return (true);
        }
        return (false);
    }

    /**
     * The active noun and active conversations are kept. After this, getMaxMessages starts again
     * at 10.
     */
    public void resetLegendData() {
        mUnusedConversations = null;
        mActiveDocumentList = null;
        mConversationFiles.clear();
        // when a new Noun is clicked, let's send all the files and people
        // to the user, no matter if they have appeared somewhere before
        mUnusedConversations = null;
        mReturnedFiles.clear();
        mReturnedPeople.clear();

        mMaxMessages = 5;  // reset for new search
    }

    public void setActiveConversations(ArrayList conversations) {
        mActiveConversations = null;
        mActiveConversations = conversations;
    }

    public void setActiveDocuments(ArrayList docList) {
        mActiveDocumentList = null;
        mActiveDocumentList = docList;
    }

    /**
     * Replaces the noun only when it differs, and the result tells the caller whether to rebuild.
     * Cached files and people are not cleared here.
     */
    public boolean setActiveNoun(BaseNoun noun) {
        boolean differentNoun = isActiveNounDifferent(noun);
        if (differentNoun) {
            mActiveNoun = noun;
        }

        return (differentNoun);
    }

    public void setUnusedConversations(List conversations) {
        mUnusedConversations = conversations;
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null string.
     */
    private boolean stringsAreEqual(String s1, String s2) {

        if (s1 == null) {
            if (s2 == null)
                return true;
            else
                return false;
        } else {
            return (s1.equals(s2));
        }
    }

}
