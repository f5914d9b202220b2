/*
 * Holds nouns waiting for deletion, keyed by URL, until their expiry date passes, then has each
 * one deleted by firing a QueryDeleteNouns event through the shared EventManager. Callers hand
 * nouns to throwaway: a noun with no expiry date, or one arriving when the can is full, gets a
 * one-shot DeleteNounTask at once, and any other noun is stored in the map. A periodic
 * CheckExpiresTask on the same timer scans the map under the map's lock and moves expired entries
 * into delete tasks. Stats counts tasks and keeps the last twenty deleted nouns for the HTML
 * status page from toHtml. After shutdown the timer field is null, so throwaway must not be called
 * again.
 */
package com.obnetia.collections;

import com.obnetia.SixDegreesException;
import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.QueryDeleteNouns;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.servlet.FFServlet;

import java.awt.Toolkit;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Category;

/**
 * The TrashCan is a temporary storing area for Nouns that will be deleted
 * after a specified expirations date.
 *
 */
public class TrashCan {

    static Category mLog = Category.getInstance(TrashCan.class.getName());

    /**
     * Daemon timer whose single thread runs both the periodic check and every one-shot delete
     * task, so deletions run one after another.
     */
    private Timer mTrashCollector;
    /**
     * Map from URL to noun; its own monitor guards it in throwaway, the check task and shutdown.
     */
    private Map mTrashCan = null;
    private Stats mStats = null;
    Toolkit toolkit;
    /** maximum size of trash before it throws the stuff out immediately. */
    private int mTrashCanSize = 2000;

    /**
     * Counters plus a ring buffer of recently deleted nouns; the ring and the delete-task counters
     * are guarded by this object's monitor.
     */
    private class Stats {
        long mCurrentNumberOfDeleteNounTasks = 0;
        long mTotalNumberOfDeleteNounTasks = 0;
        long mTotalNumberOfCheckExpiresTasks = 0;
        long mTotalNumberOfExpirationChecks = 0;

        final static int kMaxNounsToKeep = 20;
        /**
         * Index of the newest entry in mDeletedNouns; only meaningful once uninitialized is false.
         */
        private int top = 0;
        private boolean uninitialized = true;
        /**
         * Set once the ring has filled and top went back to 0, so slots above top hold older
         * nouns.
         */
        private boolean wrapped = false;
        BaseNoun[] mDeletedNouns = new BaseNoun[kMaxNounsToKeep];

        Stats() {
        }

        /**
         * Example: the first call stores at index 0, the 20th at index 19, and the 21st resets top
         * to 0, sets wrapped and overwrites the oldest noun.
         */
        synchronized void setNewestDeletedNoun(BaseNoun n) {
            if (uninitialized) {
                top = 0;
                mDeletedNouns[0] = n;
                uninitialized = false;
            } else {
                top++;
                if (top > kMaxNounsToKeep - 1) {
                    top = 0;
                    wrapped = true;
                }
                mDeletedNouns[top] = n;
            }
        }

        /**
         * Renders one table row per property, with key and value HTML-escaped; entries with a null
         * key are skipped, a null value shows as dashes, and a null property map yields a plain
         * text marker.
         */
        String nounToHtml(BaseNoun n) {
            StringBuffer sb = new StringBuffer();
            HashMap hm = n.getProperties();

            if (hm != null) {

                sb.append("<tr bgcolor=\"#F0F7FF\">");
                sb.append("<td width=\"60\" align=\"right\"><b><font color=\"#FFFFFF\">Time</font></b></td>");
                sb.append("<td width=\"90\" align=\"right\"><b><font color=\"#FFFFFF\">Revision</font></b></td>");
                sb.append("</tr>");

                Iterator i = hm.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry me = (Map.Entry) i.next();
                    Object key = me.getKey();
                    if (key != null) {
                        sb.append("<tr valign=\"top\" bgcolor=\"#F0F7FF\">");
                        Object value = me.getValue();
                        if (value != null) {
                            sb.append(new StringBuffer("<td width=\"100\" align=\"right\">").append(FFServlet.escapeHtml(key.toString())).append("</td>")
                              .append("<td align=\"left\">").append(FFServlet.escapeHtml(value.toString())).append("</td>").toString());
                        } else {
                            sb.append(new StringBuffer("<td width=\"100\" align=\"right\">").append(FFServlet.escapeHtml(key.toString())).append("</td>")
                              .append("<td align=\"left\">").append("-------").append("</td>").toString());
                        }
                        sb.append("</tr>");
                    }
                }
            } else {
                sb.append(" This Noun is an EMPTY SHELL ");
            }

            return sb.toString();
        }
        /**
         * Lists nouns newest first by walking from top down to 0 and then, if wrapped, from 19
         * down to top+1. Example: after 23 deletions top is 2, so indices 2, 1, 0, 19 … 3 are
         * shown as DeletedNoun #1 to #20.
         */
        synchronized String toHtml() {
            StringBuffer sb = new StringBuffer();
            sb.append("<ul>");
            sb.append(new StringBuffer("<li>Current number of items queued for deletion:     ").append(mCurrentNumberOfDeleteNounTasks).toString());
            sb.append(new StringBuffer("<li>Current number of items stuffed in TrashCan:     ").append(mTrashCan.size()).toString());
            sb.append(new StringBuffer("<li>Total number of items deleted:                   ").append(mTotalNumberOfDeleteNounTasks).toString());
            sb.append(new StringBuffer("<li>Total number of checks for expired items in can: ").append(mTotalNumberOfExpirationChecks).toString());
            sb.append(new StringBuffer("<li>Number of \"CheckExpires\" tasks (should be 1):    ").append(mTotalNumberOfCheckExpiresTasks).toString());
            sb.append("</ul>");
            sb.append("<p>Note that items may be put into the can (if they have an expiration date) or directly put into the delete queue.");
            sb.append("  When they expire, they are removed from the can and are put into the delete queue<p>");

            sb.append("<table border=\"1\">");
            if (!uninitialized) {

                sb.append("<tr bgcolor=\"#003F7F\">");
                sb.append("<td colspan=\"2\"> <b><font color=\"#FFFFFF\">Most recently deleted items</font></b></td>");
                sb.append("</tr>");
                int counter = 1;
                for (int x=top; x >= 0; x--) {
                    if (mDeletedNouns[x] != null) {
                        sb.append("<tr bgcolor=\"#F0F7FF\">");
                        sb.append(new StringBuffer("<td colspan=\"2\" bgcolor=\"#7FEFEF\">").append("    DeletedNoun #").append(counter++).append("      </td>").toString());
                        sb.append("</tr>");
                        sb.append(nounToHtml(mDeletedNouns[x]));
                    }
                }
                if (wrapped) {
                    for (int x=kMaxNounsToKeep-1; x > top; x--) {
                        if (mDeletedNouns[x] != null) {
                            sb.append("<tr bgcolor=\"#F0F7FF\">");
                            sb.append(new StringBuffer("<td colspan=\"2\" bgcolor=\"#7FEFEF\">").append("    DeletedNoun #").append(counter++).append("      </td>").toString());
                            sb.append("</tr>");
                            sb.append(nounToHtml(mDeletedNouns[x]));
                        }
                    }
                }
            } else {
                sb.append("<tr bgcolor=\"#003F7F\">");
                sb.append("<td width=\"260\"> <b><font color=\"#FFFFFF\">Most recently deleted items</font></b></td>");
                sb.append("</tr>");
                sb.append("<tr><td width=\"260\"> Nothing has been deleted yet...</td></tr>");
            }
            sb.append("</table>");

            return sb.toString();
        }
    }

    protected int getMaxTrashCanSize() {
        return mTrashCanSize;
    }

    /**
     * Holding the map's lock makes shutdown wait for a check pass in progress; Timer.cancel then
     * drops every task still scheduled, including delete tasks that have not run yet.
     */
    public void shutdown() {
        synchronized (mTrashCan) {
            mTrashCollector.cancel();
            mTrashCollector = null;
        }
    }
    
    /**
     * checkFrequencySeconds must be positive, since Timer.schedule rejects a period of zero or
     * less, and the product with 1000 is computed in int, so values above about 2,147,483
     * overflow. The first check runs immediately.
     */
    public TrashCan(int checkFrequencySeconds) {
        toolkit = Toolkit.getDefaultToolkit();
        mStats = new Stats();

        //Check whether a noun has expired every 'checkFrequencySeconds' seconds
        mTrashCan = new HashMap();
        // true makes the timer thread a daemon, so it does not keep the JVM alive.
        mTrashCollector = new Timer(true);
        mTrashCollector.schedule(new CheckExpiresTask(this),
                0,
                checkFrequencySeconds * 1000);

        try {
            // The event manager field is static, so every construction sets it for all instances;
            // if the lookup fails it is only logged and the field keeps its previous value.
            mEventManager = EventManager.getEventManagerSingleton();
        } catch (NoEventManagerException ex) {
            mLog.error("Cannot get the EventManager!!", ex);
        }
    }

    /**
     * Periodic scan of the can; its constructor bumps a counter so the status page can show how
     * many check tasks exist.
     */
    static class CheckExpiresTask extends TimerTask {
        private final TrashCan trashCan;

        CheckExpiresTask(TrashCan trashCan) {
            this.trashCan = trashCan;
            trashCan.mStats.mTotalNumberOfCheckExpiresTasks++;
        }

        /**
         * Exceptions are swallowed so that one failure does not end the timer's thread, which
         * would stop all later checks and deletions.
         */
        public void run() {
            trashCan.mStats.mTotalNumberOfExpirationChecks++;
            try {
                synchronized (trashCan.mTrashCan) {
                    Iterator i = trashCan.mTrashCan.values().iterator();
                    while (i.hasNext()) {
                        BaseNoun bn = (BaseNoun) i.next();

                        Date expire = bn.getExpires();
                        if (expire == null) {
                            // Scheduled with delay 0 from inside the timer thread, the task runs
                            // only after this pass ends, because the timer has one thread.
                            trashCan.mTrashCollector.schedule(new DeleteNounTask(trashCan, bn), 0);
                        } else {
                            // compareTo at or above 0 means the current time has reached or passed
                            // the expiry date.
                            if (Calendar.getInstance().getTime().compareTo(expire) >= 0) {
                                mLog.debug("Noun has EXPIRED ... " + bn.getName());
                                trashCan.mTrashCollector.schedule(new DeleteNounTask(trashCan, bn), 0);
                            } else {
                                // Unexpired nouns skip the removal below and stay in the can for a
                                // later pass.
                                continue;
                            }
                        }

                        // Removal goes through the iterator, which is the only way to delete
                        // entries from the map while iterating over it.
                        i.remove();
                    }
                }
            } catch (Throwable t) {
                //ignore exception thrown
            }
        }
    }

    static private EventManager mEventManager = null;

    /**
     * One-shot deletion of a single noun; the counters rise when the task is created, so the
     * "queued" count includes tasks still waiting, and fall in run's finally block.
     */
    static class DeleteNounTask extends TimerTask {
        private final TrashCan trashCan;

        DeleteNounTask(TrashCan trashCan, BaseNoun n) {
            synchronized (trashCan.mStats) {
                trashCan.mStats.mCurrentNumberOfDeleteNounTasks++;
                trashCan.mStats.mTotalNumberOfDeleteNounTasks++;
            }
            this.trashCan = trashCan;
            badnoun = n;
        }

        private BaseNoun badnoun = null;

        /**
         * The noun is recorded as deleted before the event fires, so it appears on the status page
         * even if deletion fails; the listeners of QueryDeleteNouns perform the actual delete,
         * using the noun as the template.
         */
        public void run() {
            try {
                trashCan.mStats.setNewestDeletedNoun(badnoun);
                QueryDeleteNouns event = new QueryDeleteNouns(this);

                event.mInTemplateObject = badnoun;
                mLog.debug("DeleteNounTask getting called.... " + badnoun.getName());

                try {
                    mEventManager.fireEvent(event);
                    // Dropped only after a successful fire.
                    badnoun = null;
                } catch (EventException ex) {
                    ex.logException("Trash can cannot delete a noun");
                }
         } catch (Throwable t) {
                mLog.error("Trash can cannot delete a noun", t);
            } finally {
                synchronized (trashCan.mStats) {
                    trashCan.mStats.mCurrentNumberOfDeleteNounTasks--;
                }
            }
        }
    }

    /**
     * Null is ignored. The size test is strict: with the default limit of 2000 a noun arriving at
     * size 2000 is still stored, making 2001, and later nouns are deleted immediately whatever
     * their expiry.
     */
    public void throwaway(BaseNoun n) throws SixDegreesException {
        String url;
        if (n == null) {
            return;
        }
        if (mTrashCan.size() > mTrashCanSize) {
            mTrashCollector.schedule(new DeleteNounTask(this, n), 0);
        } else {
            Date d = n.getExpires();
            if (d == null) {
                mTrashCollector.schedule(new DeleteNounTask(this, n), 0);
            } else {
                url = n.getURL();
                synchronized (mTrashCan) {
                    // A noun whose URL is already in the map replaces the stored entry.
                    mTrashCan.put(url, n);
                }
            }
        }
    }

    private static final boolean debug = false;
    private boolean mShuttingDown = false;

    /**
     * Wraps the Stats report with a heading.
     */
    public String toHtml() {
        StringBuffer sb = new StringBuffer();

        sb.append("<b>TrashCan Status</b><p>");

        sb.append(mStats.toHtml());

        return sb.toString();
    }
}
