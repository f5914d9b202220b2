/*
 * Collects the messages, files and people shown in a legend for one noun and turns them into a
 * Hashtable holding Vectors of per-noun Hashtables. Files and people pass through the shared
 * LocalBrainLegendState singleton, which drops items already returned since its last reset and
 * records the rest, so the same file or person is not sent twice. Messages are added without that
 * filtering. toHashtable sorts each list in place, computes a 0-to-1 signal bar for each list from
 * its size, converts every noun through NounFactory and adds the HasMoreData string. The
 * ActiveNoun entry is taken from the shared state's active noun rather than from setActiveNoun.
 */
package com.obnetia.sixdegrees.datastore;

import com.obnetia.SixDegreesException;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.sixdegrees.nouns.NounException;
import com.obnetia.sixdegrees.nouns.NounFactory;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

public class FullLegendData {

  ArrayList mMessages = new ArrayList();
  ArrayList mFiles = new ArrayList();
  ArrayList mPeople = new ArrayList();
  String mHasMoreData = new String();
  BaseNoun mLegendNoun = null;            //the noun for which the Legend is based
  double mFileSignalBar = 0;
  private HashMap mFileDict = new HashMap();

 // mState is a singleton
  private LocalBrainLegendState mState =
      LocalBrainLegendState.getInstance("|||devuser - Hardcoded");



  /**
   * A file counts as already returned when the shared state holds its ID under its relation, so
   * the same ID under a different relation is still added. Otherwise it is recorded in the state
   * first and then listed.
   */
  public void addFileToList(FileInstance file) {

    if (mState.isInLegendData(file)) {
      return;
    }

    mState.addFileToList(file);
    mFiles.add(file);
  }

  /**
   * cullFiles removes already-returned files from c itself through its iterator, so the caller's
   * collection shrinks. It records the remaining files in the state and in its conversation file
   * list before they are appended here.
   */
  public void addFiles(Collection c) {
    mState.cullFiles(c);
    mFiles.addAll(c);
  }

  public void addMessages(Collection c) {
    mMessages.addAll(c);
  }

  /**
   * Culls by person ID only, removing repeats from c in place and recording new IDs, so a person
   * repeated within c itself is kept once.
   */
  public void addPeople(Collection c) {
    mState.cullPeople(c);
    mPeople.addAll(c);
  }

  public BaseNoun getActiveNoun() {
    return mLegendNoun;
  }

  public ArrayList getFileList() {
    return mFiles;
  }

  public String getHasMoreData() {
    return (mHasMoreData);
  }

  public ArrayList getMessageList() {
    return mMessages;
  }

  public ArrayList getPersonList() {
    return mPeople;
  }

  /**
   * Ten results fill the bar: 4 results give 0.4, 10 give 1.0 and 25 are capped at 1.0. The int is
   * divided by a double, so no integer truncation occurs.
   */
  public double getSignalStrength(int resultCount) {
    double signalWeight = 10.0;
    double currVal = resultCount / signalWeight;
    return Math.min(currVal, 1.0);
  }

  public void setActiveNoun(BaseNoun noun) {
    mLegendNoun = noun;
  }

  public void setFileSignalBar(double sig) {
    mFileSignalBar = sig;
  }

  public void setHasMoreData(String hasmore) {
    mHasMoreData = hasmore;
  }


  public Hashtable toHashtable() throws DataStoreException{
      ResourceBundle rb = ResourceBundle.getBundle(
                                                   "com.obnetia.cantina.ExceptionResources",
                                                   Locale.getDefault());
      Hashtable h = new Hashtable();
      DataStoreException sde = null;

      try {
          // active noun
          h.put("ActiveNoun", NounFactory.toHashtable(mState.getActiveNoun()));

/*
   signal strength ranges from 0 to 1,
   0 to 1 the bar will be partially fullfilled
   1 and more, the bar will be fullfilled
*/
        // message
        double currVal = getSignalStrength(mMessages.size());
        h.put("MessageSignalBar", new Double(currVal));
        // file
        currVal = getSignalStrength(mFiles.size());
        h.put("FileSignalBar", new Double(currVal));

        // person
        currVal = getSignalStrength(mPeople.size());
        h.put("PeopleSignalBar", new Double(currVal));

        // Sorting mutates mMessages itself, so after this call getMessageList returns the
        // newest-first order, with undated messages last.
        AbstractList mList = mMessages;
        if (mList != null) {
            Collections.sort(mList, new MessageDateComparator());
        }

        // message list
        Vector vec = new Vector();
        if (mList == null) {
            String base = "noMessageList  pkg";
            sde = new DataStoreException(rb.getString(base),
                                         "noMessageList",
                                         rb.getString("noMessageList"));
            sde.setSeverity(SixDegreesException.kSeverity_Error);
            throw sde;

        }

        for (Iterator iter = mList.iterator(); iter.hasNext(); ) {
            BaseNoun noun = (BaseNoun)iter.next();
            vec.addElement(NounFactory.toHashtable(noun));
        }

        h.put("Messages", vec);

        // File list
        mList = mFiles;
        if (mList != null) {
            // Sorts mFiles in place as well, so the list's order after toHashtable follows
            // FileHowRelatedComparator.
            Collections.sort(mList, new FileHowRelatedComparator());
        }
        vec = new Vector();
        if (mList == null) {
            String base = "noFileList  pkg";
            sde = new DataStoreException(rb.getString(base),
                                         "noFileList",
                                         rb.getString("noFileList"));
            sde.setSeverity(SixDegreesException.kSeverity_Error);
            throw sde;

        }

        for (Iterator iter = mList.iterator(); iter.hasNext(); ) {
            FileInstance noun = (FileInstance)iter.next();
            vec.addElement(NounFactory.toHashtable(noun));
        }

        h.put("Files", vec);

        // People list
        mList = mPeople;
        if (mList != null) {
            Collections.sort(mList, new PersonNameComparator());
        }
        vec = new Vector();
        if (mList == null) {
            String base = "noPersonList  pkg";
            sde = new DataStoreException(rb.getString(base),
                                         "noPersonList",
                                         rb.getString("noPersonList"));
            sde.setSeverity(SixDegreesException.kSeverity_Error);
            throw sde;

        }

        for (Iterator iter = mList.iterator(); iter.hasNext(); ) {
            BaseNoun noun = (BaseNoun)iter.next();
            vec.addElement(NounFactory.toHashtable(noun));
        }

        h.put("People", vec);

        // additional data
        h.put("HasMoreData", mHasMoreData);

        return h;
    } catch (NounException ne) {
        String base = "badNoun  pkg";
        sde = new DataStoreException(rb.getString(base), "badNoun",
                                     rb.getString("badNoun"));
        sde.setSeverity(SixDegreesException.kSeverity_Error);
        sde.setSourceException(ne);
        throw sde;

    }
 }

}
