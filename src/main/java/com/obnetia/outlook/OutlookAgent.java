/*
 * Connects the application's event system to a native mail-client library through JNI. It loads
 * the library, runs initMAPI for a chosen profile, and handles open, fetch-body, sync and property
 * requests for mail messages, attachments and contacts. Mail is imported by a TrollThread that
 * calls addMoreMessages until the native side reports no more. A long-lived SyncMailThread polls
 * whether the client is running, finishes the pending init task, syncs new mail about once a
 * minute, starts a limited troll after each client start and reconciles stored messages now and
 * then. The threads coordinate through InterruptBoolean flags and the agent's thread references,
 * and the init and client-check Semaphores make callers wait for initialization and take turns on
 * native client checks. Profile changes go through setProperty, which backs up the earlier profile
 * settings once, reinitializes, and can roll back when setup reports failure.
 */
package com.obnetia.outlook;

import com.obnetia.SixDegreesException;
import com.obnetia.agent.EmailAgent;
import com.obnetia.agent.Status;
import com.obnetia.collections.TrashCan;
import com.obnetia.event.BaseListener;
import com.obnetia.event.DeleteNounsByUrls;
import com.obnetia.event.DoesNounExistEvent;
import com.obnetia.event.EmailTrollDoneEvent;
import com.obnetia.event.EndSyncEvent;
import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.GetFullNoun;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.OpenEvent;
import com.obnetia.event.SetActiveNoun;
import com.obnetia.event.StartSyncEvent;
import com.obnetia.event.SyncNoun;
import com.obnetia.event.TrollEvent;
import com.obnetia.semaphore.Semaphore;
import com.obnetia.semaphore.TaskNotStartedException;
import com.obnetia.semaphore.TaskTimeoutException;
import com.obnetia.sixdegrees.JNIService;
import com.obnetia.sixdegrees.URL.URLGenerator;
import com.obnetia.sixdegrees.datastore.FullLegendData;
import com.obnetia.sixdegrees.datastore.LocalBrainLegendState;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.sixdegrees.nouns.MailMessage;
import com.obnetia.sixdegrees.nouns.Person;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Takes events as a BaseListener (the constructor registers it) and relies on EmailAgent for
 * property storage, status entries and task state. The static nested thread classes reach the
 * instance fields below through their agent reference.
 */
public final class OutlookAgent extends EmailAgent implements BaseListener
{
    /**
     * The global EmailClientRunning property.
     */
    static final String kProperty_OutlookRunning = "EmailClientRunning";

    /**
     * Base name of the ResourceBundle that supplies localized text for every SixDegreesException
     * built here; keys come in pairs such as "uncaughtInit" and "uncaughtInit  pkg".
     */
    static final String kOutlookExceptionResourcesPackage = "com.obnetia.outlook.ExceptionResources";

    static final String kPropertyBackup = "Backup";

    /**
     * Evaluates to "BackupDone". While this property is TRUE, backupProperties keeps the first
     * saved profile settings instead of overwriting them, until clearBackupProperties removes it.
     */
    static final String kPropertyBackupDone = kPropertyBackup + "Done";

    private static boolean test = true;

    /**
     * Milliseconds of accumulated SyncMailThread sleep between new-mail syncs. With the 5000 ms
     * pass in run(), a sync falls due after 12 passes (60000 / 5000) and runs on the next pass
     * that finds the client running with no troll active.
     */
    private static final int SYNCMAILSLEEPTIME       = 60000;
    /**
     * Number of new-mail sync intervals between reconciliations. reconcileCount rises by one per
     * interval and a reconcile is attempted at 10, so roughly every 10 × 60000 ms of sleep.
     */
    private static final int RECONCILESLEEPCOUNT = 10;

    /**
     * Static, so the initialized state is shared by every OutlookAgent in the JVM.
     * initOutlookAgent and deinitOutlookAgent return at once when it already has the value they
     * would set.
     */
    private static boolean          mIsOutlookAgentInited       = false;

    private EventManager mEventManager;
    private TrashCan mTrashCan;
    private EmailReconciler mEmailReconciler;

    /**
     * Set only after System.loadLibrary succeeds. While it is false, getProperty for the profile
     * keys and initOutlookAgent try loading the library again.
     */
    private static boolean mIsOutlookTrollerLoaded          =  false;
    private         boolean         mIsTrolling                                     = false;

    /**
     * Thread that trolls for email.
     */
    private TrollThread             mTrollThread                            = null;

    /**
     * Thread that checks for new mail and deletes email messages in the
     * database that are no longer in Outlook.
     */
    private SyncMailThread  mSyncMailThread                         = null;

    /**
     * Stop request polled by TrollThread between addMoreMessages calls. stopTrollThread sets it
     * and startTrollThread clears it. A fatal troll error also sets it, so that run is logged as
     * interrupted and not marked complete.
     */
    private InterruptBoolean        mStopTrollThread                        = new InterruptBoolean( false );

    /**
     * True when no troll is running: TrollThread's constructor clears it and its run() sets it in
     * the outermost finally. SyncMailThread checks the client and syncs only while it is true.
     */
    private InterruptBoolean        mTrollThreadFinished            = new InterruptBoolean( true );
    /**
     * Cleared by SyncMailThread's constructor and set when its run() leaves its main try block.
     * stopSyncMailThread blocks on it, so the old thread has finished deinitSyncNewMail before a
     * replacement starts.
     */
    private InterruptBoolean        mSyncMailThreadFinished         = new InterruptBoolean( true );
    /**
     * One-shot request raised near the end of initOutlookAgent's setup. It asks the next eligible
     * reconcile pass to reload the reconciler's containers from TrollFolders, and pulseState
     * consumes it.
     */
    private InterruptBoolean        mResetEmailReconcilerFolders    = new InterruptBoolean( false );

    /**
     * Key of the troll's status entry and of the getAgentTaskState lookup. A STOP_TASK state for
     * this id keeps a finished full troll from setting TrollComplete.
     */
    private final static String             mTaskId = "troll";

    private final static String             mTaskName = "Adding Email Messages";

    private static final String kNativeLibraryName = "OutlookTroller";
    static Category         mLog    = Category.getInstance ("com.obnetia.outlook.OutlookAgent");

    /**
     * Tracks initialization. initOutlookAgent starts its task, each init failure finishes it with
     * the exception, and SyncMailThread finishes it with null once the client is found running.
     * Troll starts and the ActiveProfile, FoldersOf and TrollFolders lookups wait on it first.
     */
    Semaphore               mInitSemaphore = new Semaphore ();

    /**
     * Lets native client checks and attachment opens take turns. Each user waits for the previous
     * task, starts its own and finishes it; a TaskNotStartedException from the wait is ignored, so
     * the caller goes on to start its own task.
     */
    Semaphore               mCheckOutlookSemaphore = new Semaphore ();

    /**
     * Last result of checkOutlook as recorded by SyncMailThread, its only writer; a check that
     * times out on the semaphore records false.
     */
    boolean                 mIsOutlookRunning = false;

    /**
     * Launch request set by setProperty(EmailClientRunning, TRUE) when native methods are on. The
     * next native reinitialization in backupProperties consumes it by resetting it and calling
     * launchOutlook.
     */
    boolean                 mLaunchOutlook = false;

    /**
     * Runs once at class load. When native methods are enabled, the JNI service is initialized and
     * the native library loaded; loadLibrary only logs failures, so class loading still succeeds
     * without the library.
     */
    static
    {
        if( JNIService.usingNativeMethods() )
        {
            JNIService.init ();
            OutlookAgent.loadLibrary ();
        }
    }

    /**
     * Registers for events and creates the reconciler, then settles on a troll profile. It
     * initializes the native side only when a profile is known and hasTrolled() reports true.
     */
    public OutlookAgent () throws SixDegreesException
    {
         super( "com.obnetia.outlook.OutlookAgent" );

         //add the actual outlook agent as an email event listener
         try
         {
                 // If any of these three calls throws NoEventManagerException, the catch below
                 // logs it and returns, and none of the profile handling runs.
                 mEventManager = EventManager.getEventManagerSingleton();
                 mEventManager.addEventListener( this );
                 mEmailReconciler = new EmailReconciler( this );
         }
         catch (NoEventManagerException nmex)
         {
                 SixDegreesException.mLog.error( "Cannot Create Event Manager", nmex );
                 return;
         }
         mLog.debug ("Getting profile to troll");
         // getProperty is overridden, but TrollProfile falls through to the value stored by
         // EmailAgent.
         String profileToTroll = (String)getProperty ("TrollProfile");
         boolean startSyncMail = false;
         if (profileToTroll != null) startSyncMail = true;
         else
         {
                // Profiles comes from the native library when native methods are on and is null
                // otherwise. A value with no ';' is taken as exactly one profile and adopted:
                // "Work" becomes TrollProfile, while "Work;Home" or null leaves it unset and skips
                // initialization. super.setProperty bypasses the backup and reinit logic of this
                // class's setProperty.
                String profiles = (String)getProperty ("Profiles");
                int semicolon_index = (profiles == null) ? -1 : profiles.indexOf (';');
                if (profiles != null && semicolon_index == -1)
                {
                        super.setProperty ("TrollProfile", profiles);
                        startSyncMail = true;
                }
         }
         if (startSyncMail) // need to check if trolling completed successfully
         {
                // Native setup is deferred until hasTrolled() reports true. Otherwise it happens
                // later through backupProperties or restoreProperties.
                if (hasTrolled() == true)
                {
                        initOutlookAgent ();
                }
         }

    }

        public native boolean addMoreMessages() throws SixDegreesException;

        public void addStatus(final Status status) throws SixDegreesException
        {
                super.addStatus( status );
        }

        /**
         * Switches the troll profile to newProfile and saves the earlier TrollProfile,
         * TrollComplete and TrollFolders in *Backup properties so restoreProperties can undo the
         * change. With init and native methods, it also tears down and rebuilds the native agent
         * for the new profile; a failure in either phase restores the saved values, drops the
         * backup and rethrows. Example: with no backup, current "A" and new "B", the backups get
         * A's values, TrollComplete is cleared, and TrollFolders is cleared because the profile
         * changed.
         */
        protected void backupProperties(final boolean init, String newProfile) throws SixDegreesException
        {
                boolean doBackup = true;
                // An existing backup wins: after A→B and then B→C in one setup session, the
                // backups still hold A's values, so a rollback returns to A.
                Boolean tmpProperty = (Boolean)super.getProperty (kPropertyBackupDone);
                if (tmpProperty != null && tmpProperty.booleanValue () == true)
                {
                        doBackup = false;
                }
                String currentProfile = (String)super.getProperty ("TrollProfile");
                if (doBackup) super.setProperty ("TrollProfileBackup", currentProfile);
                super.setProperty ("TrollProfile", newProfile);
                if (doBackup)
                {
                        super.setProperty ("TrollCompleteBackup", super.getProperty ("TrollComplete"));
                        super.setProperty ("TrollFoldersBackup", super.getProperty ("TrollFolders"));
                }

                if (doBackup) super.setProperty (kPropertyBackupDone, new Boolean (true));

                // The native side is pointed at the new profile before deinit. If deinit fails,
                // restoreProperties(true) switches the native profile back, and the error is
                // passed on.
                if (init && JNIService.usingNativeMethods())
                {
                        setTrollProfile (newProfile);
                        try
                        {
                                this.deinitOutlookAgent ();
                        }
                        catch (SixDegreesException exc)
                        {
                                restoreProperties (true);
                                clearBackupProperties ();
                                throw exc;
                        }
                }

                // Clearing TrollComplete marks the new selection as not yet trolled, whatever the
                // folder decision below.
                super.setProperty ("TrollComplete", null);
                // The folder selection survives only when the profile is unchanged. "A"→"A" keeps
                // it, "A"→"B" or "A"→null clears it, and null→null keeps it.
                if ((newProfile != null && !newProfile.equals (currentProfile)) ||
                        (newProfile == null && currentProfile != null)) super.setProperty ("TrollFolders", null);

                if (init && JNIService.usingNativeMethods())
                {
                        try
                        {
                                initOutlookAgent ();
                                // A launch requested through the EmailClientRunning property
                                // happens here, after init, and the request is consumed before the
                                // attempt. A false result becomes a SixDegreesException that the
                                // catch below handles like an init failure.
                                if (mLaunchOutlook)
                                {
                                    mLaunchOutlook = false;
                                    if (!launchOutlook ())
                                    {
                                        ResourceBundle erb =  ResourceBundle.getBundle ( kOutlookExceptionResourcesPackage, Locale.getDefault() );
                                        SixDegreesException sdex = new SixDegreesException(
                                                        erb.getString("failureLaunchingOutlook  pkg"),
                                                        "failureLaunchingOutlook",
                                                        erb.getString("failureLaunchingOutlook")
                                        );
                                        sdex.setSeverity( SixDegreesException.kSeverity_Error );
                                        throw sdex;
                                    }
                                }
                        }
                        catch (SixDegreesException exc)
                        {
                                // restoreProperties(false) puts the saved values back without
                                // another native deinit/init cycle. The backup is then dropped, so
                                // the next profile change starts a fresh one.
                                restoreProperties (false);
                                clearBackupProperties ();
                                throw exc;
                        }
                }
        }

        private native boolean checkOutlook(boolean trolling) throws SixDegreesException;

        /**
         * Removes the backup flag and all three saved values; restoreProperties does nothing after
         * this until backupProperties runs again.
         */
        protected void clearBackupProperties () throws SixDegreesException
        {
                super.setProperty (kPropertyBackupDone, null);
                super.setProperty ("TrollProfileBackup", null);
                super.setProperty ("TrollCompleteBackup", null);
                super.setProperty ("TrollFoldersBackup", null);
        }


        public native void clearSyncNewMailCache() throws SixDegreesException;


        protected Object clone() throws CloneNotSupportedException
        {
                return super.clone();
        }

        /**
         * Prunes a legend's message and attachment lists against the mail client. Messages are
         * kept only when their ID uses outlook:/ and the native side still knows them, and their
         * read flag is refreshed then. Files are dropped only when they use outlook_file:/ and are
         * reported invalid. Each dropped noun is removed through its iterator, given a null expiry
         * and handed to the trash can; per-item errors are logged, and timings of both passes are
         * logged at debug level.
         */
        private void cullLegendData(FullLegendData fullLegendData) throws SixDegreesException
        {
                ArrayList messageList = fullLegendData.getMessageList();
                ArrayList fileList = fullLegendData.getFileList();

                Iterator messageIterator = messageList.iterator();

                Iterator fileIterator = fileList.iterator();

                long then = System.currentTimeMillis();

                // Without native methods nothing can be validated, so both lists are left as they
                // are.
                if (!JNIService.usingNativeMethods()) return;

                while( messageIterator.hasNext() )
                {

                    MailMessage message = (MailMessage)messageIterator.next();

                    // Messages start out marked for discarding. An outlook:/ ID that validates is
                    // kept; an ID of another scheme, an invalid one, or one whose check threw is
                    // removed.
                    boolean throwaway = true;

                    try
                    {
                        if (message.getID().startsWith ("outlook:/"))
                        {
                            if (isMessageValid (message.getID()))
                            {
                                message.setBeenRead (isMessageRead (message.getID()));
                                throwaway = false;
                            }
                        }
                    }
                    catch (SixDegreesException sdex)
                    {
                        sdex.logException ("Exception culling legend data in OutlookAgent.");
                    }

                    if (throwaway)
                    {
                        // Removing through the iterator is what allows dropping elements while the
                        // loop is still walking the list.
                        messageIterator.remove ();
                        message.setExpires (null);
                        try
                        {
                            mTrashCan.throwaway (message);
                        }
                        catch (SixDegreesException sdex)
                        {
                            sdex.logException ("exception caught trying to throw away MailMessage noun");
                        }
                    }

                }

                long nowMsgs = System.currentTimeMillis();
                mLog.debug("+++++: outlookAgent: going through msgs " + "takes " + (nowMsgs - then) + " ms.");

                while (fileIterator.hasNext())
                {

                    FileInstance fileInstance = (FileInstance)fileIterator.next();

                    // Files start out kept. Only an outlook_file:/ ID that validates as false is
                    // removed, and a check that throws leaves the file in the list.
                    boolean throwaway = false;

                    try
                    {
                        if (fileInstance.getID ().startsWith ("outlook_file:/") &&
                                !isAttachmentValid (fileInstance.getID()))
                        {
                            throwaway = true;
                        }
                    }
                    catch (SixDegreesException sdex)
                    {
                        sdex.logException ("Exception culling attachment in legend data");
                    }

                    if (throwaway)
                    {
                        fileIterator.remove ();
                        fileInstance.setExpires (null);
                        try
                        {
                            mTrashCan.throwaway (fileInstance);
                        }
                        catch (SixDegreesException sdex)
                        {
                            sdex.logException ("Problem deleting attachment from legend data");
                        }
                    }
                }

                mLog.debug("+++++: outlookAgent: going through files " + "takes " + (System.currentTimeMillis() - nowMsgs) + " ms.");
                long now = System.currentTimeMillis();
                mLog.debug("+++++: outlookAgent roundtrip " + "takes " + (now - then) + " ms.");

        } // cullLegendData()

    /**
     * Shutdown path: unregisters from the event manager, then deinitializes the native side;
     * failures are logged, not thrown.
     */
    public void deinit()
    {
        if (mEventManager != null )
        {
            mEventManager.removeEventListener( this );
        }

        try
        {
            deinitOutlookAgent();
        }
        catch (SixDegreesException ex)
        {
            ex.logException( " deinit() " );
        }
    }


    public native void deinitMAPI() throws SixDegreesException;

        /**
         * Stops the sync thread and waits for it, stops the troll thread, then releases MAPI; it
         * returns at once when the agent is not initialized. The shared flag is cleared only when
         * all of this succeeds, so after a failure the agent still counts as initialized and a
         * later call tries again.
         */
        private void deinitOutlookAgent () throws SixDegreesException
        {
                if (mIsOutlookAgentInited == false) return;

                mLog.debug ("De-initializing outlook agent");
                try
                {
                        if (JNIService.usingNativeMethods())
                        {
                                // The sync thread goes first, and stopSyncMailThread blocks until
                                // it ends, so it cannot start a limited troll after
                                // stopTrollThread has run.
                                stopSyncMailThread ();
                                stopTrollThread ();
                                deinitMAPI ();
                        }
                }
                catch( SixDegreesException sdex )
                {
                        sdex.logException( " Could not de-init the Outlook Agent " );
                        throw sdex;
                }
                catch (Exception e)
                {
                        // Any exception other than a SixDegreesException is logged and rethrown as
                        // an uncaughtDeinit error of kSeverity_Error.
                        ResourceBundle erb =  ResourceBundle.getBundle ( kOutlookExceptionResourcesPackage, Locale.getDefault() );

                        SixDegreesException sdex = new SixDegreesException(
                                erb.getString("uncaughtDeinit  pkg"),
                                "uncaughtDeinit",
                                erb.getString("uncaughtDeinit")
                                );

                        sdex.setSeverity( SixDegreesException.kSeverity_Error );
                        sdex.logException( " Could not de-init the Outlook Agent " );
                        throw sdex;
                }
                mIsOutlookAgentInited = false;
        }


        public native void deinitSyncNewMail() throws SixDegreesException;


        public native void deinitTroll() throws SixDegreesException;


        /**
         * Deleting is not supported. After calling hasTrolled(), it throws a methodNotImplemented
         * exception of severity kSeverity_Implement whose "name" parameter names this method;
         * forward, move, reply and sync do the same.
         */
        public void delete(final BaseNoun nounToDelete) throws SixDegreesException
        {
        hasTrolled();

        ResourceBundle erb =  ResourceBundle.getBundle ( kOutlookExceptionResourcesPackage, Locale.getDefault() );

        SixDegreesException sdex = new SixDegreesException(

                        erb.getString("methodNotImplemented  pkg"),
                        "methodNotImplemented",
                        erb.getString("methodNotImplemented")
        );

        sdex.setSeverity( SixDegreesException.kSeverity_Implement );
        Hashtable paramList = new Hashtable ();
        paramList.put ("name", erb.getString("methodNotImplemented  delete"));
        sdex.setParamList (paramList);
        throw sdex;

        }

        public void deleteStatus(final Status status) throws SixDegreesException
        {
                super.deleteStatus( status );
        }

        /**
         * Fills the requested noun only once hasTrolled() reports true; before that the event is
         * ignored.
         */
        public void doEvent(final GetFullNoun gnEvent)
        throws SixDegreesException
        {
                if( hasTrolled() )
            {
                this.getFullNoun( gnEvent.getNounToFill() );
            }
        }

        /**
         * Opens the event's noun only after hasTrolled() reports true; open handles each noun
         * type.
         */
        public void doEvent(OpenEvent evt) throws SixDegreesException
        {
                if (hasTrolled())  this.open (evt.mNounToOpen);
        }

        /**
         * Set Active Noun Events
         */
        public void doEvent( SetActiveNoun evt ) throws SixDegreesException
        {
                // Handles a noun losing focus. When the noun has an outlook:/ URL and the legend
                // state reports the active noun as different, it asks through a DoesNounExistEvent
                // whether the noun is stored. If not, it fires a SyncNoun event (the type
                // doEvent(SyncNoun) handles) carrying just that URL. Nouns without a URL or of
                // another scheme are ignored.
                if( hasTrolled() )
                {
                        com.obnetia.sixdegrees.nouns.BaseNoun inActiveNoun = evt.getInActiveNoun();

                    if( inActiveNoun != null )
                    {
                        String url = inActiveNoun.getURL();

                        if( url != null  )
                        {
                            String urlType = URLGenerator.determineURLType( url );

                            if( true == urlType.equals ( "outlook:/" ) )
                            {
                                LocalBrainLegendState legendState = LocalBrainLegendState.getInstance(
                                         "|||jsmith - Hardcoded" );

                                if( legendState.isActiveNounDifferent( inActiveNoun ) )
                                {
                                    DoesNounExistEvent doesNounExistEvent = new DoesNounExistEvent ( this );

                                    doesNounExistEvent.setNounToCheck( inActiveNoun );

                                    mEventManager.fireEvent ( doesNounExistEvent );

                                    boolean doesExist = doesNounExistEvent.getResult();

                                    if( !doesExist )
                                    {
                                        Vector urls = new Vector();

                                        urls.add(url);

                                        SyncNoun syncEvent = new SyncNoun ( this );

                                        syncEvent.setUrls( urls );

                                        mEventManager.fireEvent( syncEvent );
                                    }
                                }
                            }
                        }

                    }
                }
        }

        /**
         * Checks requested URLs against the mail client and deletes stored messages that are gone.
         * Null and non-outlook:/ URLs are skipped, the rest go to syncMail, and its answer becomes
         * one DeleteNounsByUrls event for MailMessage nouns. Example: [m1, null, f1] with only m1
         * an outlook:/ URL sends [m1]; if syncMail returns [m1], a delete event for m1 is fired,
         * and a null or empty answer fires nothing.
         */
        public void doEvent( SyncNoun evt ) throws SixDegreesException
        {
                if (!JNIService.usingNativeMethods()) return;
                if( hasTrolled() )
                {
                        Vector urls = evt.getUrls();
                        Vector emails = new Vector();
                        Iterator i = urls.iterator();
                        while ( i.hasNext() )
                        {
                                String url = (String)i.next();
                                if( url == null )
                                {
                                        continue;
                                }
                                String urlType = URLGenerator.determineURLType( url );
                                if (urlType.equals( "outlook:/" ) )
                                {
                                        emails.add( url );
                                }
                        }
                        if( emails.size() > 0 )
                        {
                                Object markedForDelete[] = syncMail (emails.toArray());
                                if( markedForDelete != null && markedForDelete.length > 0 )
                                {
                                        ArrayList deletelist = new ArrayList(markedForDelete.length);
                                        for( int j = 0; j < markedForDelete.length; j++ )
                                        {
                                                deletelist.add ( markedForDelete[j] );
                                        }

                                        DeleteNounsByUrls deleteEvent = new DeleteNounsByUrls (this, deletelist, MailMessage.class.getName());
                                        mEventManager.fireEvent ( deleteEvent );
                                }
                        }
                }
        }


        /**
         * Restarts a full troll of the mail.
         *
         * @param evt The troll event.
         * @throws SixDegreesException
         */
    public synchronized void doEvent(TrollEvent evt) throws SixDegreesException
    {
        // stopTrollThread sets the stop flag and blocks while TrollThread.run, synchronized on the
        // thread object, is still executing, so the old troll has ended before the new one starts.
        // The agent then waits on the init task and starts a full troll. troll(), limitedTroll()
        // and handleNewTaskRequest use the same sequence.
        stopTrollThread();

        mInitSemaphore.waitForTask( 60000 );
        startTrollThread (false);
    }


        public boolean equals(final java.lang.Object obj)
        {
                return super.equals( obj );
        }

        /**
         * Not supported; calls hasTrolled() and throws methodNotImplemented naming forward, as
         * delete does.
         */
        public void forward(final MailMessage forwardOf) throws SixDegreesException
        {
        hasTrolled();

        ResourceBundle erb =  ResourceBundle.getBundle ( kOutlookExceptionResourcesPackage, Locale.getDefault() );

        SixDegreesException sdex = new SixDegreesException(

                        erb.getString("methodNotImplemented  pkg"),
                        "methodNotImplemented",
                        erb.getString("methodNotImplemented")
        );

        sdex.setSeverity( SixDegreesException.kSeverity_Implement );

        Hashtable paramList = new Hashtable ();
        paramList.put ("name", erb.getString("methodNotImplemented  forward"));
        sdex.setParamList (paramList);
        throw sdex;
        }

        public native int getContainerItemCount(String containerUrl) throws SixDegreesException;

        public native String[] getContainerItems(String containerUrl) throws SixDegreesException;

        /**
         * Fills the body text of a mail message whose ID uses outlook:/; other nouns are left
         * unchanged. The body is fetched natively only when a fresh checkOutlook(false) reports
         * the client running. Otherwise, including when native methods are off or the semaphore
         * wait timed out, the body becomes the stored digest followed by a note that the client is
         * not running.
         */
        public void getFullNoun(final com.obnetia.sixdegrees.nouns.BaseNoun nounToFill) throws SixDegreesException
        {
        new StringBuffer ();

        if( nounToFill.getID().startsWith ( "outlook:/" ) )
        {
                    MailMessage msg = (MailMessage)nounToFill;
                    String bodyText;
                    boolean isOutlookRunning = false;
                    if (JNIService.usingNativeMethods())
                    {
                            try
                            {
                                    try
                                    {
                                            // The check is bracketed by the client-check
                                            // semaphore. It waits for any earlier check, starts
                                            // this one and finishes it in finally, so a throwing
                                            // checkOutlook still finishes the task; a timeout
                                            // skips the check and leaves isOutlookRunning false.
                                            mCheckOutlookSemaphore.waitForTask( 60000 );
                                    }
                                    catch ( TaskNotStartedException tnsEx )
                                    {
                                    }
                                    mCheckOutlookSemaphore.startTask( "Check Outlook" );
                                    try
                                    {
                                            isOutlookRunning = checkOutlook(false);
                                    }
                                    finally
                                    {
                                            mCheckOutlookSemaphore.finishTask ( null );
                                    }
                            }
                            catch (TaskTimeoutException tex)
                            {
                            }
                    }
                    if (isOutlookRunning)
                    {
                        // A null body is logged with the subject but still stored on the message.
                        bodyText = getMessageText (nounToFill.getID());
                        if (bodyText == null)
                        {
                            String subject = msg.getSubject();
                            mLog.warn("Msg: " + subject + " returned no text.");
                        }
                        msg.setBodyText(bodyText);
                        bodyText = null;
                    }
                    else
                    {
                        bodyText = msg.getDigest();
                        bodyText += "... <Cannot get message body because Outlook is not running>";
                        msg.setBodyText(bodyText);
                        bodyText = null;
                    }
        }
        }

        private native String getMessageText (String messageId);

        /**
         * Answers 30000 for SetActiveNoun and -30000 for every other event class, so focus changes
         * get a higher priority value than all other events.
         */
        public int getPriority(final java.lang.Class clazz)
        {
        if (clazz.equals (SetActiveNoun.class)) return 30000;
        return -30000;
        }

        /**
         * Sends each key to a live native query or to stored values. EmailClientRunning asks the
         * native side on every call. Profiles and DefaultProfile come from the native library,
         * loading it first if needed, and are null without native methods. ActiveProfile and any
         * key starting with FoldersOf wait on the init task before the native query. TrollFolders
         * prefers the stored value, and TrollComplete and all other keys use EmailAgent storage.
         */
        public Object getProperty(final java.lang.String key) throws SixDegreesException
    {
        if (key.equals (kProperty_OutlookRunning))
        {
                return isOutlookAppRunning () ? Boolean.TRUE : Boolean.FALSE;
        }
        else if (key.equals ("TrollComplete"))
        {
            return super.getProperty (key);
        }
        else if (key.equals ("Profiles") || key.equals ("DefaultProfile"))
        {
                if (JNIService.usingNativeMethods())
                {
                        // The constructor asks for Profiles before initOutlookAgent runs, so the
                        // library load is retried here if the static initializer's attempt failed.
                        if (mIsOutlookTrollerLoaded == false)
                        {
                                JNIService.init ();
                                OutlookAgent.loadLibrary ();
                        }
                        return getPropertyFromAgent (key);
                }
                else return null;
        }
        else if (key.equals ("ActiveProfile") || key.startsWith("FoldersOf"))
        {
            // Waits on the init task before asking the native side; without native methods the
            // answer is null after the wait.
            mInitSemaphore.waitForTask( 60000 );
            if (JNIService.usingNativeMethods())
                    return getPropertyFromAgent (key);
            else return null;
        }
        else if (key.equals ("TrollFolders"))
        {
                String property = null;
                property = (String)super.getProperty (key);
                // A stored selection wins. Only when none is saved does it wait for initialization
                // and ask the native side, and without native methods the result stays null.
                if (property == null)
                {
                        mInitSemaphore.waitForTask( 60000 );
                        if (JNIService.usingNativeMethods())
                        {
                                property = getPropertyFromAgent (key);
                        }
                }
                return property;
        }
        else
        {
            return super.getProperty(key);
        }
    }

        private native String getPropertyFromAgent (String propertyName) throws SixDegreesException;


    public java.lang.String getTrashCanHtml()
    {
        return mTrashCan.toHtml();
    }


        /**
         * A START_TASK request restarts a full troll the same way troll() does; every other state
         * is ignored here.
         */
        protected void handleNewTaskRequest (String taskId, int newState) throws SixDegreesException
        {
                if (newState == START_TASK)
                {
                        stopTrollThread();
                        mInitSemaphore.waitForTask( 60000 );
                        startTrollThread (false);
                }
        }

        public int hashCode()
        {
                return super.hashCode();
        }



        public native void initMAPI() throws SixDegreesException;

        /**
         * Brings up the native side once. It starts the init task, creates the trash can, loads
         * the native library if needed, initializes MAPI and replaces the sync thread, then flags
         * the reconciler to reload its folders and marks the agent initialized. Each failure
         * finishes the init task with its exception before throwing. On success the task is left
         * open; SyncMailThread finishes it once it sees the client running.
         */
        private void initOutlookAgent () throws SixDegreesException
        {
            if (mIsOutlookAgentInited == true) return;
            mLog.info ("Initializing outlook agent");

            mInitSemaphore.startTask ("Init Outlook Agent");
            try {

                mTrashCan = new TrashCan( 60 );

                if (mIsOutlookTrollerLoaded == false && JNIService.usingNativeMethods())
                {
                    try
                    {
                        mLog.debug (" Loading the native email trolling service ... library named " +
                                System.mapLibraryName( kNativeLibraryName ) );

                        // A load failure here aborts init, unlike loadLibrary, which only logs. A
                        // SecurityException or UnsatisfiedLinkError becomes a SixDegreesException
                        // of kSeverity_Error, and for link errors the library name, library path
                        // and message are attached as parameters.
                        System.loadLibrary ( kNativeLibraryName );

                        mIsOutlookTrollerLoaded = true;
                    }
                    catch( SecurityException se )
                    {
                        String libPath = System.getProperty("java.library.path", "." );

                        SixDegreesException.mLog.error(
                                " Security violation while loading the native email trolling service" +
                                " ... library named -> " +
                                System.mapLibraryName( kNativeLibraryName ) +
                                " library path is -> " + libPath + " Error Message -> " + se.getLocalizedMessage( )
                                );

                        ResourceBundle erb =  ResourceBundle.getBundle (

                                kOutlookExceptionResourcesPackage,
                                Locale.getDefault()
                        );

                        SixDegreesException  sdex = new SixDegreesException (
                                erb.getString("cannotLoadLibrarySecurity  pkg"),
                                "cannotLoadLibrarySecurity",
                                erb.getString("cannotLoadLibrarySecurity")
                        );

                        sdex.setSeverity( SixDegreesException.kSeverity_Error );
                        mInitSemaphore.finishTask( sdex );
                        sdex.logException( " Could not init Outlook Agent " );
                        throw  sdex;
                    }
                    catch( UnsatisfiedLinkError ule )
                    {
                        ResourceBundle erb =  ResourceBundle.getBundle (

                                kOutlookExceptionResourcesPackage,
                                Locale.getDefault()
                        );


                        SixDegreesException  sdex = new SixDegreesException (
                                erb.getString("cannotLoadLibraryLink  pkg"),
                                "cannotLoadLibraryLink",
                                erb.getString("cannotLoadLibraryLink")
                        );

                        sdex.setSeverity( SixDegreesException.kSeverity_Error );

                        String libPath = System.getProperty ("java.library.path", ".");
                        Hashtable paramList = new Hashtable ();
                        paramList.put ("library", System.mapLibraryName (kNativeLibraryName));
                        paramList.put ("path", libPath);
                        paramList.put ("message", ule.getLocalizedMessage ());
                        sdex.setParamList (paramList);

                        mInitSemaphore.finishTask ( sdex );
                        sdex.logException( " Could not init Outlook Agent " );
                        throw  sdex;

                    }
                }

                try
                {
                        if (JNIService.usingNativeMethods ())
                        {
                                initMAPI ();
                                // Stopping first means an existing sync thread has exited before
                                // its replacement starts; stopSyncMailThread returns at once when
                                // there is none.
                                stopSyncMailThread ();
                                startSyncMailThread ();
                        }
                }
                catch( SixDegreesException sdex )
                {
                        sdex.logException( " Could not init MAPI using the native method. " );
                        mInitSemaphore.finishTask ( sdex );
                        throw sdex;
                }

                // Reaching this line means setup succeeded, so the next eligible reconcile pass
                // reloads its containers from TrollFolders.
                mResetEmailReconcilerFolders.setState( true );
            }
            catch (Exception e)
            {

                // Exceptions reaching this handler finish the init task and are logged and
                // rethrown as an uncaughtInit error. mIsOutlookAgentInited then stays false, so a
                // later call runs the whole setup again.
                ResourceBundle erb =  ResourceBundle.getBundle (
                                kOutlookExceptionResourcesPackage,
                                Locale.getDefault()
                                );

                SixDegreesException  sdex = new SixDegreesException (
                        erb.getString("uncaughtInit  pkg"),
                        "uncaughtInit",
                        erb.getString("uncaughtInit")
                );

                sdex.setSeverity( SixDegreesException.kSeverity_Error );
                mInitSemaphore.finishTask( sdex );
                sdex.logException( " Could not init Outlook Agent" );
                throw sdex;

            }
            mIsOutlookAgentInited = true;
        }


        public native void initTroll(boolean limited) throws SixDegreesException;

        private native boolean isAttachmentValid(String attachmentUrl) throws SixDegreesException;

        private native boolean isMessageRead(String messageUrl) throws SixDegreesException;

        private native boolean isMessageValid(String messageUrl) throws SixDegreesException;

        private native boolean isOutlookAppRunning () throws SixDegreesException;

        private native boolean launchOutlook () throws SixDegreesException;

        /**
         * Same stop, wait, start sequence as troll(), but for a limited troll: no status entry is
         * added, and TrollComplete is neither cleared nor set.
         */
        private void limitedTroll () throws SixDegreesException
        {
                stopTrollThread ();
                mInitSemaphore.waitForTask( 60000 );
                startTrollThread (true);
        }

    /**
     * Load the native library containing all of our JNI calls.
     */
    public static void loadLibrary()
    {
        // Failures are only logged, and the loaded flag stays false so getProperty and
        // initOutlookAgent can retry; nothing happens when native methods are disabled.
        if (JNIService.usingNativeMethods())
        {
            final String libPath = System.getProperty("java.library.path", "." );
            try
            {
                mLog.debug (" Loading the native email trolling service ... library named " +
                        System.mapLibraryName( kNativeLibraryName ) );

                System.loadLibrary( kNativeLibraryName );

                // Set only on success, which is what makes the retries elsewhere possible.
                mIsOutlookTrollerLoaded = true;
            }
            catch( SecurityException se )
            {
                SixDegreesException.mLog.error(
                        " Security violation while loading the native email trolling Service" +
                        " ... library named -> " +
                        System.mapLibraryName( kNativeLibraryName ) +
                        " library path is -> " + libPath + " Error Message -> " + se.getLocalizedMessage( )
                );

            }
            catch( UnsatisfiedLinkError ule )
            {
                SixDegreesException.mLog.error(
                        " Could not load the native email trolling Service" +
                        " ...  library named -> " +
                        System.mapLibraryName( kNativeLibraryName ) +
                        " library path is -> " + libPath + " Error Message -> " + ule.getLocalizedMessage( )
                );

            }
        }
    }


        /**
         * Not supported; calls hasTrolled() and throws methodNotImplemented naming move.
         */
        public void move(final BaseNoun nounToMove, final java.lang.String targetPath) throws SixDegreesException
        {
        hasTrolled();

        ResourceBundle erb =  ResourceBundle.getBundle ( kOutlookExceptionResourcesPackage, Locale.getDefault() );

        SixDegreesException sdex = new SixDegreesException(

                        erb.getString("methodNotImplemented  pkg"),
                        "methodNotImplemented",
                        erb.getString("methodNotImplemented")
        );

        sdex.setSeverity( SixDegreesException.kSeverity_Implement );

        Hashtable paramList = new Hashtable ();
        paramList.put ("name", erb.getString("methodNotImplemented  move"));
        sdex.setParamList (paramList);
        throw sdex;
        }


        /**
         * Picks the handling by noun type once hasTrolled() reports true. Mail messages are
         * validated and opened on an OpenMailMessageThread, FileInstances go to an OpenFileThread,
         * and any other noun is cast to Person and opened on an OpenContactThread. Mail and
         * contacts need native methods, while the file thread checks that itself. Each open runs
         * on its own thread, so this call returns without waiting for the native open.
         */
        public void open(final com.obnetia.sixdegrees.nouns.BaseNoun nounToOpen) throws SixDegreesException
        {
        if( hasTrolled() )
        {
                    Class nounClass = nounToOpen.getClass();
                    if (MailMessage.class.isAssignableFrom (nounClass))
                    {
                        if (JNIService.usingNativeMethods ())
                        {

                            //lets check to make sure that the message is valid before
                            //trying to open it.

                            MailMessage message;

                            message = (MailMessage)nounToOpen;
                            // A message the client no longer knows is not opened. It gets a null
                            // expiry, goes to the trash can, and is reported as a kSeverity_Warn
                            // InvalidMailMessage exception with the subject as a parameter.
                            if( !isMessageValid ( message.getID() ) )
                            {
                                message.setExpires (null);
                                mTrashCan.throwaway (message);

                                ResourceBundle erb =  ResourceBundle.getBundle (
                                    kOutlookExceptionResourcesPackage,
                                    Locale.getDefault() );

                                SixDegreesException sdex = new SixDegreesException(
                                    erb.getString("InvalidMailMessage  pkg"),
                                    "InvalidMailMessage",
                                    erb.getString("InvalidMailMessage")
                                );

                                sdex.setSeverity( SixDegreesException.kSeverity_Warn );

                                Hashtable paramList = new Hashtable ();
                                paramList.put ("subject", message.getSubject ());
                                sdex.setParamList (paramList);
                                throw sdex;
                            }

                            // The thread is neither joined nor tracked, and its errors are only
                            // logged inside it.
                            OpenMailMessageThread openmailmessage = new OpenMailMessageThread (this);
                            openmailmessage.setMessage (((MailMessage)nounToOpen));
                            openmailmessage.start ();
                        }
                    }
                    else if (FileInstance.class.isAssignableFrom (nounClass))
                    {
                            // This is for FileInstances.
                            OpenFileThread openfile = new OpenFileThread (this);
                            openfile.setFile (((FileInstance)nounToOpen));
                            openfile.start ();
                    }
                    else if (JNIService.usingNativeMethods())
                    {
                            // This is for Persons

                            OpenContactThread opencontact = new OpenContactThread (this);
                            // Every noun that is neither a MailMessage nor a FileInstance takes
                            // this branch.
                            opencontact.setPerson (((Person)nounToOpen));
                            opencontact.start ();
                    }
        }

        }



        private native void openContact (String contactId, String contactName) throws SixDegreesException;


        private native void openFile(String fileUrl) throws SixDegreesException;


        private native void openMailMessage(String messageId) throws SixDegreesException;


        /**
         * Not supported; calls hasTrolled() and throws methodNotImplemented naming reply.
         */
        public void reply(final MailMessage inReplyTo) throws SixDegreesException
        {
        hasTrolled();

        ResourceBundle erb =  ResourceBundle.getBundle ( kOutlookExceptionResourcesPackage, Locale.getDefault() );

        SixDegreesException sdex = new SixDegreesException(

                        erb.getString("methodNotImplemented  pkg"),
                        "methodNotImplemented",
                        erb.getString("methodNotImplemented")
        );

        sdex.setSeverity( SixDegreesException.kSeverity_Implement );

        Hashtable paramList = new Hashtable ();
        paramList.put ("name", erb.getString("methodNotImplemented  reply"));
        sdex.setParamList (paramList);
        throw sdex;
        }

        /**
         * Undoes backupProperties when a backup exists, putting the saved TrollProfile,
         * TrollComplete and TrollFolders back. With init and native methods, the native profile is
         * switched back (null is sent as "") and the agent is deinitialized. It is reinitialized
         * only when there was an old profile and hasTrolled() then reports true. The backup itself
         * stays; every caller follows with clearBackupProperties.
         */
        protected void restoreProperties (final boolean init) throws SixDegreesException
        {
                Boolean backupDone = (Boolean)super.getProperty (kPropertyBackupDone);
                if (backupDone != null && backupDone.booleanValue () == true)
                {
                        String oldProfile = (String)super.getProperty ("TrollProfileBackup");
                        super.setProperty ("TrollProfile", oldProfile);
                        super.setProperty ("TrollComplete", super.getProperty ("TrollCompleteBackup"));
                        super.setProperty ("TrollFolders", super.getProperty ("TrollFoldersBackup"));

                        if (init && (JNIService.usingNativeMethods ()))
                        {
                                setTrollProfile (oldProfile == null ? "" : oldProfile);
                                this.deinitOutlookAgent ();
                        }
                        if (init && oldProfile != null && hasTrolled())
                        {
                                if (JNIService.usingNativeMethods()) initOutlookAgent ();
                        }
                }

        }

        /**
         * Returns false instead of throwing when EmailAgent rejects the change; the error is
         * logged.
         */
        public boolean setAgentTaskState(String taskId, int newState)
        {
        boolean success = false;
        try
        {
                success = super.setAgentTaskState(taskId, newState);
        }
        catch (SixDegreesException ex)
        {
                ex.logException ("Could not set agent task state");
        }
        return success;
        }


        /**
         * Handles keys with side effects. EmailClientRunning is not stored, and only TRUE (with
         * native methods) requests a launch. TrollProfile goes through backupProperties(true, ...)
         * so the agent is rebuilt for the new profile. SetupCompletedSuccessfully is not stored:
         * FALSE rolls back to the backed-up profile and TRUE keeps the change, and both then drop
         * the backup. Example: TrollProfile "A"→"B" followed by SetupCompletedSuccessfully FALSE
         * returns to "A".
         */
        public void setProperty(final java.lang.String key, final java.lang.Object property) throws SixDegreesException
    {
        if (key.equals (kProperty_OutlookRunning))
        {
                if (JNIService.usingNativeMethods ())
                {
                        if (property.equals (Boolean.TRUE)) mLaunchOutlook = true;
                }
        }
        else if (key.equals ("TrollComplete"))
        {
                super.setProperty (key, property);
        }
        else if (key.equals ("TrollProfile"))
        {
                backupProperties (true, (String)property);
        }
        else if (key.equals ("SetupCompletedSuccessfully"))
        {
                if (((Boolean)property).booleanValue() == false) restoreProperties (true);
                clearBackupProperties ();
        }
        else
        {
                super.setProperty (key, property);
        }
    }

        private native void setTrollProfile (String profile) throws SixDegreesException;

    /**
     * Creates and starts a new sync thread on each call; its constructor marks the sync thread as
     * running. The only caller stops any previous thread first.
     */
    private synchronized void startSyncMailThread() throws SixDegreesException
    {
        mSyncMailThread = new SyncMailThread (this);
        mSyncMailThread.start();
    }

    /**
     * Starts a troll only when no troll thread is referenced and native methods are on. A full
     * troll first stores TrollComplete=false. Every start clears the native new-mail cache and
     * resets the stop flag before creating the thread, so the new troll does not see the stop
     * request left by stopTrollThread.
     */
    private synchronized void startTrollThread (boolean limited) throws SixDegreesException
    {
        if( mTrollThread == null )
        {
            if (!JNIService.usingNativeMethods()) return;
            if (! limited) setProperty ("TrollComplete", new Boolean (false));
            clearSyncNewMailCache();
            mStopTrollThread.setState(false);
            mTrollThread = new TrollThread(this, limited);
            mTrollThread.start();

        }
    }


    /**
     * Clears the reference and interrupts the thread while holding its monitor. SyncMailThread
     * holds that same monitor around its native calls, so the interrupt lands between those
     * sections, not inside one. It then blocks until run() has left its main try block and set the
     * finished flag; an InterruptedException during that wait is swallowed.
     */
    private synchronized void stopSyncMailThread()
    {
        if( mSyncMailThread != null )
        {
            synchronized( mSyncMailThread )
            {
                SyncMailThread tmp = mSyncMailThread;
                mSyncMailThread = null;
                tmp.interrupt();
            }

            try
            {
                mSyncMailThreadFinished.waitForState( true );
            }
            catch ( InterruptedException ex )
            {
            }
        }
    }


    /**
     * Signals the troll to stop, then takes the thread's monitor. Because TrollThread.run is
     * synchronized on the thread, this blocks while a troll is still running, and only then drops
     * the reference so startTrollThread can create a new one. The troll thread never clears this
     * reference itself, so every new troll goes through here first.
     */
    private synchronized void stopTrollThread ()
    {
        if( mTrollThread != null )
        {
            mStopTrollThread.setState( true );

            synchronized( mTrollThread )
            {
                mTrollThread = null;
            }
        }
    }


        /**
         * Not supported; calls hasTrolled() and throws methodNotImplemented naming sync.
         */
        public void sync(final Date lastSyncDate) throws SixDegreesException
        {
        hasTrolled();

        ResourceBundle erb =  ResourceBundle.getBundle ( kOutlookExceptionResourcesPackage, Locale.getDefault() );

        SixDegreesException sdex = new SixDegreesException(

                        erb.getString("methodNotImplemented  pkg"),
                        "methodNotImplemented",
                        erb.getString("methodNotImplemented")
        );

        sdex.setSeverity( SixDegreesException.kSeverity_Implement );

        Hashtable paramList = new Hashtable ();
        paramList.put ("name", erb.getString("methodNotImplemented  sync"));
        sdex.setParamList (paramList);
        throw sdex;
        }

        /**
         * Passed an array of urls; returns those of them that are
         * no longer in Outlook.
         */
        private native Object[] syncMail(Object[] urls) throws SixDegreesException;


    private native void syncMailThread() throws SixDegreesException;


    public native void threadIdle() throws SixDegreesException;


        /**
         * Not supported; throws methodNotImplemented naming toFile, like delete but without
         * calling hasTrolled() first.
         */
        public File toFile(final BaseNoun nounToInstantiate) throws SixDegreesException
        {
        ResourceBundle erb =  ResourceBundle.getBundle ( kOutlookExceptionResourcesPackage, Locale.getDefault() );

        SixDegreesException sdex = new SixDegreesException(

                        erb.getString("methodNotImplemented  pkg"),
                        "methodNotImplemented",
                        erb.getString("methodNotImplemented")
        );

        sdex.setSeverity( SixDegreesException.kSeverity_Implement );

        Hashtable paramList = new Hashtable ();
        paramList.put ("name", erb.getString("methodNotImplemented  toFile"));
        sdex.setParamList (paramList);
        throw sdex;
        }

        public java.lang.String toString()
        {
                return super.toString();
        }

        /**
         * Public entry for a full re-troll, the same sequence as doEvent(TrollEvent) but without
         * synchronizing on the agent.
         */
        public void troll () throws SixDegreesException
        {
                stopTrollThread ();
                mInitSemaphore.waitForTask( 60000 );
                startTrollThread (false);
        }

        public int updateStatus(final Status newstatusinfo) throws SixDegreesException
        {
                return super.updateStatus( newstatusinfo );
        }

        public native void updateTimestampOfFolders() throws SixDegreesException;



    // class TrollThread /////////////////////////////////////////////////////
    private static class TrollThread extends Thread
    {
        /**
         * Runs one import pass. A full troll (mLimited false) shows a cancelable status entry and
         * marks TrollComplete at the end; a limited troll does neither. mFatalError records that
         * an error status was posted, so that entry is left in place rather than deleted when
         * run() ends.
         */
        private final OutlookAgent agent;
        private boolean mLimited;
        private boolean mFatalError;

        public TrollThread(OutlookAgent agent, boolean limited) throws SixDegreesException
        {
            this.agent = agent;
            mFatalError = false;
            // Cleared in the constructor rather than in run(), so SyncMailThread treats a troll as
            // in progress from the moment the thread object exists.
            agent.mTrollThreadFinished.setState( false );
            mLimited = limited;
            if (mLimited == false) // If it's limited, don't add a task.
            {
                    //	setup status
                    OutlookAgentStatus status = new OutlookAgentStatus();
                    // The entry is keyed by mTaskId and the agent URL, the same pair run() uses to
                    // delete it at the end.
                    status.setStartTime(Calendar.getInstance().getTime());
                    status.setAgentUrl(agent.getAgentUrl());
                    status.setTaskId(mTaskId);
                    status.setTaskName(mTaskName);
                    status.setItemLabel("Initializing");
                    status.setElapsedTime(0L);
                    status.setCancelable(true);

                    addStatus(status);
            }
        }

        public void addStatus(Status status) throws SixDegreesException
        {
            agent.addStatus(status);
        }


        public void deleteStatus(Status status) throws SixDegreesException
        {
            agent.deleteStatus(status);
        }



        /**
         * Fires StartSyncEvent, lets the native side prepare with initTroll, then pulls batches
         * with addMoreMessages until it returns false or a stop is requested. The end-of-sync
         * work, deinitTroll, a timing log and an EmailTrollDoneEvent follow, and the finished flag
         * is set last. Being synchronized on the thread object is what lets stopTrollThread wait
         * for this method to return.
         */
        public synchronized void run()
        {
                if (!JNIService.usingNativeMethods())  return;

                try
                {
                        long then = System.currentTimeMillis();
                        mLog.debug ("EmailTroller Starting "+ (mLimited ? "Limited Sync " : "") +"Troll:");
                        StartSyncEvent startEvent = new StartSyncEvent (this);
                        try
                        {
                                agent.mEventManager.fireEvent (startEvent);
                        }
                        catch (SixDegreesException sdex)
                        {
                                sdex.logException ("Notifying start of sync");
                        }
                        try
                        {
                                agent.initTroll (mLimited);
                                while( !agent.mStopTrollThread.getState() )
                                {
                                        try
                                        {
                                                if( !agent.addMoreMessages() ) break;
                                                // Yielding between batches gives other threads a
                                                // chance to run during a long import.
                                                Thread.yield();
                                        }
                                        catch( SixDegreesException sdex )
                                        {
                                                // Only kSeverity_Fatal ends the import. Any other
                                                // severity from one batch is logged, and the next
                                                // batch is tried.
                                                if( sdex.getSeverity() == SixDegreesException.kSeverity_Fatal )
                                                {
                                                        throw sdex;//Break out of the loop and try to set the status
                                                }
                                                sdex.logException( "Error Trolling Email" );
                                        }
                                }
                        }
                        catch (SixDegreesException sdex)
                        {
                                // Setting the stop flag here makes the summary below log this run
                                // as interrupted and keeps TrollComplete from being set.
                                agent.mStopTrollThread.setState( true );
                                mFatalError = true;
                                OutlookAgentStatus  errorStatus = new OutlookAgentStatus();
                                errorStatus.setTaskId( mTaskId );
                                errorStatus.setErrorInfo( sdex );
                                try
                                {
                                        updateStatus( errorStatus );
                                }
                                catch( SixDegreesException sdex2 )
                                {
                                        sdex2.logException( "Error setting agent error status" );
                                }
                        }
                        finally
                        {
                                // The end event and folder timestamp update also run after a
                                // failure, so the StartSyncEvent fired above is matched by an
                                // EndSyncEvent.
                                try
                                {
                                        EndSyncEvent endEvent = new EndSyncEvent (this);
                                        agent.mEventManager.fireEvent (endEvent);
                                }
                                catch (SixDegreesException sdex)
                                {
                                        sdex.logException ("Signalling end of mail sync");
                                }
                                try
                                {
                                        agent.updateTimestampOfFolders ();
                                }
                                catch (SixDegreesException sdex)
                                {
                                        sdex.logException ("Exception while updating timestamp of folders");
                                }
                        }
                        try
                        {
                                // deinitTroll runs after the end-of-sync work, outside the
                                // finally; its errors are only logged.
                                agent.deinitTroll ();
                        }
                        catch (SixDegreesException ex)
                        {
                                ex.logException ( " deinitTroll " );
                        }

                        // report elapsed time, etc.
                        long now = System.currentTimeMillis();
                        String msgStr = "EmailTroller ";

                        // Only an uninterrupted full troll whose task is not in STOP_TASK is
                        // recorded as complete. A fatal error or a stopTrollThread call leaves
                        // TrollComplete at the false value set when the troll started.
                        if( agent.mStopTrollThread.getState() )
                        {
                                msgStr += "Interrupted"+ (mLimited ? " Limited Sync" : "") +": ";
                        }
                        else
                        {
                                if( agent.getAgentTaskState( mTaskId ) != STOP_TASK && mLimited == false)
                                {
                                        try
                                        {
                                                agent.setProperty ("TrollComplete", new Boolean (true));
                                        }
                                        catch (SixDegreesException sdex)
                                        {
                                                sdex.logException ("Error trolling email");
                                        }
                                }
                                msgStr += "Finished" + (mLimited ? " Limited Sync" : "") + " Troll : ";
                        }
                        mLog.info(msgStr + (now - then) + " ms.");
                        agent.mIsTrolling = false;

                        //	fire email done event
                        try
                        {
                                agent.mEventManager.fireEvent(new EmailTrollDoneEvent(this));
                        }
                        catch (EventException eex)
                        {
                                eex.logException ("Exception running email troller in background.");
                        }
                }
                finally
                {
                        // The status is removed only for a full troll without a fatal error.
                        // Limited trolls never added one, and after a fatal error the error status
                        // stays in place.
                        if (mFatalError == false && mLimited == false)
                        {
                                try
                                {
                                        OutlookAgentStatus  status = new OutlookAgentStatus();
                                        status.setAgentUrl( agent.getAgentUrl() );
                                        status.setTaskId( mTaskId );
                                        deleteStatus( status );
                                }
                                catch( SixDegreesException exc)
                                {
                                        exc.logException( "Failure deleting status" );
                                }
                        }
                        // Set in the outermost finally, after all events and status work, so
                        // SyncMailThread resumes its checks only once this run is entirely done.
                        agent.mTrollThreadFinished.setState( true );
                }
        }

        public int updateStatus(Status newstatusinfo) throws SixDegreesException
        {
            return agent.updateStatus(newstatusinfo);
        }
    }

    /**
     * Opens one contact in the background through the native openContact with the person's ID and
     * name. setPerson must be called before start, and a null person is only logged; errors are
     * logged and not rethrown.
     */
    private static class OpenContactThread extends Thread
    {
        private final OutlookAgent agent;
                OpenContactThread (OutlookAgent agent)
                {
                    this.agent = agent;
                    mPerson = null;
                }

                public void run()
                {
            if (!JNIService.usingNativeMethods())  return;

                        final long then = System.currentTimeMillis();
                        mLog.debug ("Outlook Agent wants to open an OUTLOOK CONTACT:");
                        try
                        {
                                if (mPerson != null) agent.openContact (mPerson.getID (), mPerson.getName ());
                                else mLog.error ("Outlook Agent wanted to open an OUTLOOK CONTACT but it failed (NULL CONTACT ID");

                                final long now = System.currentTimeMillis();
                                mLog.debug ("Outlook Agent opened the contact: " + (now - then) + " ms.");
                        }
                        catch (SixDegreesException ex)
                        {
                                ex.logException ( " OpenContactThread " );
                        }
                }

                void setPerson (Person pers)
                {
                        mPerson = pers;
                }

        private Person mPerson;
    }

    /**
     * Opens one attachment in the background. Non-attachment URLs are skipped with a debug log,
     * and the native openFile call is bracketed by the client-check semaphore. A semaphore timeout
     * drops the request without a log entry.
     */
    private static class OpenFileThread extends Thread
    {
        private final OutlookAgent agent;
        OpenFileThread (OutlookAgent agent)
        {
            this.agent = agent;
            mFile = null;
        }

        public void run()
        {
                    //  first check if it's one of our attachment URLs
                    if (URLGenerator.determineURLType (mFile.getID ()) != "outlook_file:/")
                    {
                        mLog.debug ("not an attachment URL: " + mFile.getID ());
                        return;
                    }
            if (!JNIService.usingNativeMethods())  return;

                    // now open the attachment

                        final long then = System.currentTimeMillis();
                        mLog.debug ("Outlook Agent wants to open an OUTLOOK ATTACHMENT:");
                        try
                        {
                            if (mFile != null)
                            {
                                try
                                {
                                        try
                                        {
                                                // Same wait, start, finish bracket as the client
                                                // checks, so an attachment open and a client check
                                                // do not run together.
                                                agent.mCheckOutlookSemaphore.waitForTask( 60000 );
                                        }
                                        catch ( TaskNotStartedException tnsEx )
                                        {
                                        }

                                        agent.mCheckOutlookSemaphore.startTask( "Check Outlook" );

                                        agent.openFile (mFile.getID ());

                                        agent.mCheckOutlookSemaphore.finishTask ( null );
                                }
                                catch(TaskTimeoutException tex)
                                {
                                }
                            }
                            else
                                mLog.error ("Outlook Agent wanted to open an OUTLOOK ATTACHMENT but it failed (NULL ATTACHMENT");

                                final long now = System.currentTimeMillis();
                                mLog.debug ("Outlook Agent opened the attachment: " + (now - then) + " ms.");
                        }
                        catch (SixDegreesException ex)
                        {
                                ex.logException ( " OpenFileThread " );
                        }
                }

                void setFile (FileInstance f)
                {
                        mFile = f;
                }

        private FileInstance mFile;
    }

        /**
         * Opens one mail message in the background through openMailMessage. open() has already
         * validated it, and errors here are only logged.
         */
        private static class OpenMailMessageThread extends Thread
        {
            private final OutlookAgent agent;
                OpenMailMessageThread (OutlookAgent agent)
                {
                    this.agent = agent;
                    mMailMessage = null;
                }

                public void run()
                {
                        final long then = System.currentTimeMillis();
                        mLog.debug ("Outlook Agent wants to open an OUTLOOK MAIL MESSAGE:");
            if (!JNIService.usingNativeMethods())  return;

                        try
                        {
                                if (mMailMessage != null) agent.openMailMessage (mMailMessage.getID ());
                                else mLog.error ("Outlook Agent wanted to open an OUTLOOK MAIL MESSAGE but it failed (NULL MAIL MESSAGE");

                                final long now = System.currentTimeMillis();
                                mLog.debug ("Outlook Agent opened the mail message: " + (now - then) + " ms.");
                        }
                        catch (SixDegreesException ex)
                        {
                                ex.logException ( " OpenMailMessageThread " );
                        }
                }

                void setMessage (MailMessage m)
                {
                        mMailMessage = m;
                }

        private MailMessage mMailMessage;
        }

        /**
         * Long-lived poller started by initOutlookAgent and ended by the interrupt from
         * stopSyncMailThread. Each pass sleeps about 5000 ms and, when no troll is running, checks
         * the client. While the client runs, the thread finishes the pending init task, syncs new
         * mail every SYNCMAILSLEEPTIME, starts a limited troll after each client start and
         * reconciles every RECONCILESLEEPCOUNT sync intervals. Native calls sit inside
         * synchronized(this) blocks, which stopSyncMailThread also locks before interrupting.
         */
        private static class SyncMailThread extends Thread
        {
                private final OutlookAgent agent;
                /**
                 * mOutlookWasRunning holds the previous check's running state, and
                 * mDoneLimitedTroll tells whether the current client session has had its limited
                 * troll. Both start false, so the first pass that finds the client running starts
                 * one if hasTrolled() reports true.
                 */
                boolean mOutlookWasRunning;
                boolean mDoneLimitedTroll;
                public SyncMailThread (OutlookAgent agent) throws SixDegreesException
                {
                        this.agent = agent;
                        mOutlookWasRunning = false;
                        mDoneLimitedTroll = false;
                        // Marked not finished before start(), so a stopSyncMailThread issued right
                        // away still waits for this thread's run() to end.
                        agent.mSyncMailThreadFinished.setState( false );
                }

                public void run()
                {
                        // timeSlept grows by sleepTime after every pass, whether the client is
                        // running or not, and reconcileCount counts completed sync intervals.
                        long sleepTime = 5000; // 5 sec.
                        long timeSlept = 0;
                        long reconcileCount = 0;

            if (!JNIService.usingNativeMethods())  return;

                        try
                        {
                                while( !isInterrupted() )
                                {
                                        // While a troll runs, the client check, sync, limited
                                        // troll and reconcile are all skipped, and only the sleep
                                        // happens.
                                        if( true == agent.mTrollThreadFinished.getState() )
                                        {
                                                synchronized(this)
                                                {

                                                        try
                                                        {
                                                                final boolean trolling = (
                                                                                (agent.mTrollThread != null) &&
                                                                                (agent.mTrollThreadFinished.getState() == false)
                                                                                );

                                                                try
                                                                {
                                                                        agent.mCheckOutlookSemaphore.waitForTask( 60000 );
                                                                }
                                                                catch ( TaskNotStartedException tnsEx )
                                                                {
                                                                }

                                                                agent.mCheckOutlookSemaphore.startTask( "Check Outlook" );

                                                                // The previous value is saved first so a change from
                                                                // not running to running can be detected below.
                                                                mOutlookWasRunning = agent.mIsOutlookRunning;
                                                                try
                                                                {
                                                                        agent.mIsOutlookRunning = agent.checkOutlook(trolling);
                                                                }
                                                                finally
                                                                {
                                                                        agent.mCheckOutlookSemaphore.finishTask ( null );
                                                                }
                                                        }
                                                        catch(TaskTimeoutException tex)
                                                        {
                                                                // A check that cannot get the semaphore in time
                                                                // counts as the client not running.
                                                                agent.mIsOutlookRunning = false;
                                                        }
                                                        catch( SixDegreesException sdex )
                                                        {
                                                                sdex.logException ( "Exception checking Outlook." );
                                                                // A failed check skips the rest of the pass,
                                                                // including its sleep, so the next check follows
                                                                // immediately.
                                                                continue;
                                                        } // catch SixDegreesException

                                                        catch( Exception ex )
                                                        {
                                                                SixDegreesException.mLog.error ("Uncaught exception: ",ex);
                                                        } // catch Exception
                                                }
                                                if( isInterrupted() )
                                                {
                                                        return;
                                                }

                                                if( true == agent.mIsOutlookRunning )
                                                {
                                                        try
                                                        {
                                                                // This is where initialization is declared done. The
                                                                // first pass that sees the client running after
                                                                // initOutlookAgent finishes the init task, which
                                                                // troll starts and the ActiveProfile, FoldersOf and
                                                                // TrollFolders lookups wait for.
                                                                if( agent.mInitSemaphore.isTaskStarted () && !agent.mInitSemaphore.isTaskComplete () )
                                                                {
                                                                        agent.mInitSemaphore.finishTask (null);
                                                                }
                                                                boolean tmpHasTrolled = agent.hasTrolled();

                                                                // Example: after 12 passes timeSlept is 60000. On
                                                                // the next pass that reaches this point, the counter
                                                                // resets and reconcileCount rises by one; if
                                                                // hasTrolled() is true, syncMailThread runs between
                                                                // StartSyncEvent and EndSyncEvent, and otherwise the
                                                                // new-mail cache is only cleared.
                                                                if (timeSlept >= SYNCMAILSLEEPTIME)
                                                                {
                                                                        timeSlept = 0;
                                                                        reconcileCount += 1;

                                                                        if( tmpHasTrolled )
                                                                        {
                                                                                synchronized (this)
                                                                                {
                                                                                        StartSyncEvent startEvent = new StartSyncEvent (this);
                                                                                        try
                                                                                        {
                                                                                                agent.mEventManager.fireEvent (startEvent);
                                                                                        }
                                                                                        catch (SixDegreesException sdex)
                                                                                        {
                                                                                                sdex.logException ("Notifying Start Sync");
                                                                                        }
                                                                                        agent.syncMailThread();
                                                                                        EndSyncEvent endEvent = new EndSyncEvent (this);
                                                                                        try
                                                                                        {
                                                                                                agent.mEventManager.fireEvent (endEvent);
                                                                                        }
                                                                                        catch (SixDegreesException sdex)
                                                                                        {
                                                                                                sdex.logException ("Notifying end sync");
                                                                                        }
                                                                                }
                                                                        }
                                                                        else
                                                                        {
                                                                                synchronized (this)
                                                                                {
                                                                                        agent.clearSyncNewMailCache();
                                                                                }
                                                                        }
                                                                }

                                                                if( isInterrupted() )
                                                                {
                                                                        return;
                                                                }

                                                                if (mOutlookWasRunning == false) mDoneLimitedTroll = false; // Outlook restarted; we need to do a limited troll...
                                                                // Example: checks that find the client not running,
                                                                // running, then running start the limited troll on
                                                                // the second pass and not the third; closing and
                                                                // reopening the client arms it again. It uses stop
                                                                // then start, like the other troll entry points.
                                                                if( mDoneLimitedTroll == false && tmpHasTrolled )
                                                                {
                                                                        mDoneLimitedTroll = true;

                                                                        agent.stopTrollThread();
                                                                        agent.startTrollThread (true);
                                                                }

                                                                if( isInterrupted() )
                                                                {
                                                                        return;
                                                                }
                                                                // Reconciling needs a finished init task, a
                                                                // completed troll and no troll running. If any is
                                                                // missing, this interval is lost because
                                                                // reconcileCount was already reset to zero.
                                                                if( reconcileCount >= RECONCILESLEEPCOUNT )
                                                                {
                                                                        reconcileCount  = 0;
                                                                        if( agent.mInitSemaphore.isTaskStarted() &&
                                                                                agent.mInitSemaphore.isTaskComplete() &&
                                                                                tmpHasTrolled && agent.mTrollThreadFinished.getState() )
                                                                        {
                                                                                synchronized (this)
                                                                                {
                                                                                        // pulseState(true) returns true only on the first
                                                                                        // call after initOutlookAgent raised the flag, and
                                                                                        // lowers it. The containers are therefore reloaded
                                                                                        // from TrollFolders once per initialization.
                                                                                        if( agent.mResetEmailReconcilerFolders.pulseState( true ) )
                                                                                        {
                                                                                                agent.mEmailReconciler.setContainers((String)agent.getProperty( "TrollFolders" ) );
                                                                                        }
                                                                                        StartSyncEvent startEvent = new StartSyncEvent (this);
                                                                                        try
                                                                                        {
                                                                                                agent.mEventManager.fireEvent (startEvent);
                                                                                        }
                                                                                        catch (SixDegreesException sdex)
                                                                                        {
                                                                                                sdex.logException ("Notifying Start Sync");
                                                                                        }
                                                                                        agent.mEmailReconciler.reconcile();
                                                                                        EndSyncEvent endEvent = new EndSyncEvent (this);
                                                                                        try
                                                                                        {
                                                                                                agent.mEventManager.fireEvent (endEvent);
                                                                                        }
                                                                                        catch (SixDegreesException sdex)
                                                                                        {
                                                                                                sdex.logException ("Notifying Start Sync");
                                                                                        }
                                                                                }
                                                                        }
                                                                }
                                                        }
                                                        catch( SixDegreesException sdex )
                                                        {
                                                                sdex.logException ( "Exception Syncing/Reconciling mail" );
                                                        }
                                                        catch( Exception ex )
                                                        {
                                                                // An InterruptedException from inside the block is
                                                                // rethrown so the outer handler ends the thread
                                                                // instead of logging it as an error.
                                                                if( ex instanceof InterruptedException )
                                                                {
                                                                        throw (InterruptedException)ex;
                                                                }
                                                                SixDegreesException.mLog.error (
                                                                        "Uncaught exception syncing/Reconciling mail", ex );
                                                        } // catch Exception

                                                }

                                        }

                                        // Sleep a little time before next email check

                                        try
                                        {
                                                // The pass sleeps in 1 ms steps until sleepTime has
                                                // passed, calling threadIdle under the thread's
                                                // monitor at each step. An interrupt ends the wait:
                                                // either isInterrupted stops the loop, or
                                                // Thread.sleep throws and the outer handler ends the
                                                // thread.
                                                long ticks = System.currentTimeMillis();
                                                while ((!isInterrupted()) && ((System.currentTimeMillis() - ticks) < sleepTime))
                                                {
                                                        Thread.sleep( 1 );
                                                        synchronized( this )
                                                        {
                                                                agent.threadIdle();
                                                        }
                                                }

                                                // timeSlept grows by the nominal 5000 even when the
                                                // sleep loop ended early.
                                                timeSlept += sleepTime;
                                        }
                                        catch( SixDegreesException sdex )
                                        {
                                                sdex.logException ( "Exception Sync. mail loop" );
                                        }

                                }
                        }
                        catch( InterruptedException irex )
                        {
                        }// catch InterruptException
                        finally
                        {
                                // Runs on every exit from the try block. Native new-mail state is
                                // torn down, and the nested finally sets the finished flag even if
                                // deinitSyncNewMail throws, which releases stopSyncMailThread.
                                try
                                {
                                        agent.deinitSyncNewMail();
                                }
                                catch (SixDegreesException ex)
                                {
                                        ex.logException ( "SyncMailThread" );
                                }
                                finally
                                {
                                        agent.mSyncMailThreadFinished.setState( true );
                                }
                        }
                }
        }


    /**
     * A boolean guarded by its own monitor. Readers and writers synchronize on it, setState wakes
     * every waiter, and waitForState blocks until the value matches. It uses no state of the
     * enclosing agent.
     */
    private class InterruptBoolean
    {

        public InterruptBoolean( boolean initialState )
        {
            state = initialState;
        }


        public synchronized boolean getState()
        {
            return state;
        }


        /**
         * Tests for value and flips away from it in one step. It returns value when the state
         * equaled value and has now been set to !value, and otherwise returns !value and leaves
         * the state unchanged. Example: with state true, pulseState(true) returns true and sets
         * false, and a second call returns false.
         */
        public synchronized boolean pulseState( boolean value )
        {
            if( state == value )
            {
                setState( !value );
                return value;
            }
            else
            {
                return !value;
            }
        }


        /**
         * notifyAll rather than notify, because waiters may be waiting for different values.
         */
        public synchronized void setState( boolean newState )
        {
            state = newState;
            notifyAll();
        }


        /**
         * Loops on wait() so spurious wakeups and notifications for the other value go back to
         * waiting; an interrupt throws InterruptedException to the caller.
         */
        public synchronized void waitForState( boolean value )
            throws InterruptedException
        {
            while( state != value )
            {
                wait();
            }
        }

        private boolean state;
    }
}
