/*
 * Answers legend, noun and file-relation events by firing follow-up events through the
 * EventManager singleton, and keeps per-session legend state in a LocalBrainLegendState looked up
 * under one fixed key. GetFullLegendData and MoreLegendData both go through getLegendData. That
 * method fires a GetFullLegendDataFromJDBCMgr event and stores the conversations it left unused in
 * the state, so a later MoreLegendData can load them. SetActiveNoun tries to match the incoming
 * noun to exactly one stored noun with QueryNouns. It fires ActiveNounResultSetIsDirty when the
 * state reports that the active noun changed. The constructor needs an event manager and registers
 * one shared LegendUpdater for the whole class.
 */
package com.obnetia.sixdegrees.datastore;

import com.obnetia.SixDegreesException;
import com.obnetia.event.ActiveNounResultSetIsDirty;
import com.obnetia.event.AddEvent;
import com.obnetia.event.BaseListener;
import com.obnetia.event.DoesNounExistEvent;
import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.GetActiveNoun;
import com.obnetia.event.GetConversationsForNoun;
import com.obnetia.event.GetFullLegendData;
import com.obnetia.event.GetFullLegendDataFromJDBCMgr;
import com.obnetia.event.GetFullNoun;
import com.obnetia.event.GetNoun;
import com.obnetia.event.ModifyNoun;
import com.obnetia.event.MoreLegendData;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.QueryNouns;
import com.obnetia.event.ResolveFileNoun;
import com.obnetia.event.SetActiveNoun;
import com.obnetia.event.SyncFileRelationEvent;
import com.obnetia.event.SyncFileRelationInJDBC;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.FileInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Category;

//**********************************************************************/
public final class DataStore implements BaseListener, PropertyNames
//**********************************************************************/
{
   /**
    * Set once in the constructor; every handler below fires its follow-up events through it.
    */
   private com.obnetia.event.EventManager mEventManager = null;
   Category mLog = Category.getInstance("com.obnetia.sixdegrees.datastore");
   Category mTiming = Category.getInstance("timing");

    /**
     * Static, so only the first constructor that finds it null fetches the LegendUpdater and adds
     * it as a listener; later DataStore instances reuse it.
     */
    static LegendUpdater mLegendUpdater = null;

    // event classes, loaded on first use in getPriority
    static Class getFullNounClass;
    static Class trollEventClass;
    static Class addMailMessageClass;

    //**********************************************************************/
    public DataStore() throws DataStoreException
    //**********************************************************************/
   {
      try
      {
         // If no event manager exists, construction fails with a fatal DataStoreException built
         // from localized resource text, with the original exception kept as its source.
         mEventManager = EventManager.getEventManagerSingleton();
      }
      catch(NoEventManagerException e)
      {
         ResourceBundle errors =
            ResourceBundle.getBundle("com.obnetia.cantina.ExceptionResources", Locale.getDefault());

         // Each error message is looked up twice: once under its id for the default text, and once
         // under the id plus two spaces and "pkg" for the package location. Every error path in
         // this class follows that pattern.
         String packageLoc = errors.getString("noEventMgr" + "  pkg");
         String id = "noEventMgr";
         String def = errors.getString("noEventMgr");

         DataStoreException cex =
            new DataStoreException(packageLoc, id, def);
         cex.setSeverity(SixDegreesException.kSeverity_Fatal);
         cex.setSourceException(e);
         throw cex;
      }

      // This guard keeps the updater from being registered once per DataStore instance.
      if (mLegendUpdater == null)
      {
         mLegendUpdater = LegendUpdater.getInstance();
         mEventManager.addEventListener(mLegendUpdater);
      }
    }

    /**
     * Loads a class by name, turning a missing class into a
     * NoClassDefFoundError.
     */
    static Class loadClass(String name)
    {
	try
	{
	    // Turning the checked ClassNotFoundException into an Error lets getPriority call this
	    // inside an expression without declaring a checked exception.
	    return Class.forName(name);
	}
	catch (ClassNotFoundException e)
	{
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

   //**********************************************************************/
   public void doEvent(GetActiveNoun e) 
   //**********************************************************************/
   {
      // Every handler uses this same key, so they all read and write one shared legend state.
      LocalBrainLegendState LBLS = LocalBrainLegendState.getInstance("|||devuser - Hardcoded");
      e.mOutActiveNoun = LBLS.getActiveNoun();
   }

   //**********************************************************************/
   public void doEvent(GetFullLegendData e) throws com.obnetia.SixDegreesException
   //**********************************************************************/
	{
		// Paired with stopTime to log how long the whole request took.
		long startTime = System.currentTimeMillis();
        BaseNoun baseNoun = e.getInSourceNoun();
        // Without a source noun there is nothing to build a legend for, so an Error-severity
        // exception is thrown before any event is fired.
        if (null == baseNoun)
		{
			ResourceBundle errors =
				ResourceBundle.getBundle("com.obnetia.cantina.ExceptionResources", Locale.getDefault());

			String packageLoc = errors.getString("nullSourceNoun" + "  pkg");
			String id = "nullSourceNoun";
			String def = errors.getString("nullSourceNoun");

			SixDegreesException cex =
				new SixDegreesException(packageLoc, id, def);
			cex.setSeverity(SixDegreesException.kSeverity_Error);
			throw cex;
		}
		
        //This block of code checks to see what conversations are open, copies them
        //to the LocalBrainLegendState.

	        //see if any conversations are open
	        GetConversationsForNoun getConversationsForNoun = new GetConversationsForNoun(this, baseNoun);
	        // The outputs of this event are read right after this call, so its listeners must have
	        // filled them by the time fireEvent returns.
	        mEventManager.fireEvent(getConversationsForNoun);
	        LocalBrainLegendState LBLS = LocalBrainLegendState.getInstance("|||devuser - Hardcoded");
			
			// Old legend data is cleared first, then the open documents and conversations for the
			// new noun are stored.
			LBLS.resetLegendData();

	        LBLS.setActiveDocuments(getConversationsForNoun.getDocList());
	        LBLS.setActiveConversations(getConversationsForNoun.getConversations());
		
        // Besides returning the filled event, getLegendData overwrites the unused-conversation
        // list in the legend state.
        GetFullLegendDataFromJDBCMgr call = 
            this.getLegendData(baseNoun,getConversationsForNoun.getConversations(),getConversationsForNoun.getDocList());

        //Put the legend data into the legend.
            FullLegendData fld = e.getOutFullLegendData();

            // The messages, files and people found by the JDBC event are copied into the caller's
            // FullLegendData, and the noun is recorded as the legend's subject.
            fld.addMessages(call.mOutMessages);
            fld.addFiles(call.mOutFiles);
            fld.addPeople(call.mOutPeople);
            fld.mLegendNoun = baseNoun;
            
            // A non-empty unused list sets a non-empty has-more marker, which tells the caller
            // that MoreLegendData can fetch the rest. An empty string means nothing is left.
            if (call.mUnusedConversations != null && call.mUnusedConversations.size()> 0)
            {
                fld.setHasMoreData("SessionID:|||devuser-Hardcoded");
            }
			else
				fld.setHasMoreData("");	

		long stopTime = System.currentTimeMillis();
		mLog.debug(new StringBuffer("+++++: DataStore run trip = ").append(stopTime - startTime).append(" ms.").toString());
	}


    //**********************************************************************/
    public void doEvent(GetFullNoun e) throws SixDegreesException
    //**********************************************************************/
    {
        // The noun is looked up by its ID and concrete class name, and the event's noun is
        // replaced with whatever GetNoun returned.
        GetNoun get = new GetNoun(this);
        get.mInNounID= e.getNounToFill().getID();
        get.mInNounType = e.getNounToFill().getClass().getName();
        mEventManager.fireEvent(get);
        e.setNounToFill(get.mOutNoun);
    }


    //**********************************************************************/
   public void doEvent(MoreLegendData e) throws SixDegreesException
   //**********************************************************************/
   {
      // MoreLegendData depends on getLegendData having run earlier for this state. That call
      // stores the unused conversations that are loaded here.
      LocalBrainLegendState LBLS = LocalBrainLegendState.getInstance("|||devuser - Hardcoded");
      List unusedConversations =  LBLS.getUnusedConversations();


      // If nothing is left to load, the handler throws an Error-severity exception instead of
      // returning an empty result.
      if (unusedConversations == null || unusedConversations.size()==0)
      {
        ResourceBundle errors =
            ResourceBundle.getBundle("com.obnetia.cantina.ExceptionResources", Locale.getDefault());

         String packageLoc = errors.getString("noUnusedConversations" + "  pkg");
         String id = "noUnusedConversations";
         String def = errors.getString("noUnusedConversations");
         SixDegreesException cex = new SixDegreesException(packageLoc, id, def);
         cex.setSeverity(SixDegreesException.kSeverity_Error);
         throw cex;
      }

      //fill in the props on the active noun and load in any unused conversations
      BaseNoun baseNoun = 
         LBLS.getActiveNoun();


        // Only the remaining conversations are loaded, together with the active documents saved by
        // GetFullLegendData. Because getLegendData replaces the unused list each time, repeated
        // calls work through it until it is empty.
        GetFullLegendDataFromJDBCMgr call = 
            this.getLegendData(baseNoun,unusedConversations,LBLS.getActiveDocuments());

            FullLegendData fld = e.getOutFullLegendData();

            fld.addMessages(call.mOutMessages);
            fld.addFiles(call.mOutFiles);
            fld.addPeople(call.mOutPeople);
            fld.mLegendNoun = baseNoun;

            // Same has-more rule as in GetFullLegendData: a non-empty marker only while
            // conversations are still unused.
            if (call.mUnusedConversations != null && call.mUnusedConversations.size() > 0)
            {
                fld.setHasMoreData("SessionID:|||devuser-Hardcoded");
            }
			else
				fld.setHasMoreData("");        
   }




    //**********************************************************************
    public void doEvent(final SetActiveNoun event) throws SixDegreesException
    //**********************************************************************
    {
        BaseNoun incomingNoun = event.getInActiveNoun();

        LocalBrainLegendState lbls = LocalBrainLegendState.getInstance("|||devuser - Hardcoded");
        // The noun is unchanged, so the handler returns without resolving and without firing any
        // event.
        if (lbls.isActiveNounDifferent(incomingNoun) == false)
        {
            return;
        }
        else
        {
            //got a different active noun; see if we can resolve it
            BaseNoun resolvedNoun = null;
            try
            {
                // A failed resolution is logged and handled like no match, so the incoming noun
                // still becomes active, unresolved.
                resolvedNoun = resolveNoun(incomingNoun);
            }
            catch(SixDegreesException e)
            {
                e.logException("Error resolving noun in SetActiveNoun()");
            }

            if (resolvedNoun != null)   // resolved to exactly one stored noun
            {
                // The stored noun replaces the incoming one, both here and in the event, and the
                // event is marked resolved so its sender can see the change.
                incomingNoun = resolvedNoun;
                event.setInActiveNoun(resolvedNoun);
                event.setIsNounResolved(true);
            }
        }

        // The dirty event is fired only when setActiveNoun returns true.
        if (lbls.setActiveNoun(incomingNoun))
        {
            // the active noun result set is dirty; fire the dirty event
            ActiveNounResultSetIsDirty arsid = new ActiveNounResultSetIsDirty(this);

            mEventManager.fireEvent(arsid);
        }
    }

    //**********************************************************************
    public void doEvent(SyncFileRelationEvent event) throws SixDegreesException, EventException
    //**********************************************************************
    {
        FileInstance source = event.mSource;
        FileInstance target = event.mTarget;
        String relationName = event.mRelationName;
        mLog.debug("++++ : start datastore SyncFileRelation.");

        // SaveSync stores only the target file: the source is never read on this path.
        if (relationName.equals("SaveSync"))
        {
            // The target needs an ID before it can be resolved or stored.
            if (target.getID() == null)
            {
                ResourceBundle errors =
                    ResourceBundle.getBundle("com.obnetia.cantina.ExceptionResources", Locale.getDefault());

                String packageLoc = errors.getString("noUrlId" + "  pkg");
                String id = "noUrlId";
                String def = errors.getString("noUrlId");
                SixDegreesException cex = new SixDegreesException(packageLoc, id, def);
                cex.setSeverity(SixDegreesException.kSeverity_Error);
                throw cex;
            }

            ResolveFileNoun resolveTarget = new ResolveFileNoun(this, target);
            // The path is checked only after ResolveFileNoun has had a chance to set it on the
            // target.
            mEventManager.fireEvent(resolveTarget);

            if (target.getPath() == null)
            {
                ResourceBundle errors =
                    ResourceBundle.getBundle("com.obnetia.cantina.ExceptionResources", Locale.getDefault());

                String packageLoc = errors.getString("noTargetPath" + "  pkg");
                String id = "noTargetPath";
                String def = errors.getString("noTargetPath");
                SixDegreesException cex = new SixDegreesException(packageLoc, id, def);
                cex.setSeverity(SixDegreesException.kSeverity_Error);
                throw cex;
            }

            // modify the target if it is already stored, otherwise add it
            DoesNounExistEvent existEvent = new DoesNounExistEvent(this);
            existEvent.setNounToCheck(target);
            mEventManager.fireEvent(existEvent);
            // If the target is already stored it is modified under its ID; otherwise it is added
            // as a new noun.
            if (existEvent.getResult())
            {
                ModifyNoun modify = new ModifyNoun(this, target.getID(), target);
                mEventManager.fireEvent(modify);
            }
            else
            {
                mLog.debug(new StringBuffer("++++: about to add the targetFile = ").append(target.getPath()).toString());
                AddEvent add = new AddEvent(this, target, false);
                mEventManager.fireEvent(add);
            }
            // This return keeps SaveSync from reaching the relation sync below.
            return;
        }

        // Every relation other than SaveSync needs IDs on both files.
        if (source.getID() != null && target.getID() != null)
        {
            if (source.getID().toLowerCase().startsWith("file://"))
            {
                ResolveFileNoun resolveSource = new ResolveFileNoun(this, source);
                mEventManager.fireEvent(resolveSource);
            }
            ResolveFileNoun resolveTarget = new ResolveFileNoun(this, target);
            mEventManager.fireEvent(resolveTarget);

            SyncFileRelationInJDBC sync = new SyncFileRelationInJDBC(this, source, target, relationName);
            mEventManager.fireEvent(sync);
            return;
        }

        // Reached only when a relation other than SaveSync has a null source or target ID.
        ResourceBundle errors =
            ResourceBundle.getBundle("com.obnetia.cantina.ExceptionResources", Locale.getDefault());

        String packageLoc = errors.getString("noUrlIds" + "  pkg");
        String id = "noUrlIds";
        String def = errors.getString("noUrlIds");
        SixDegreesException cex = new SixDegreesException(packageLoc, id, def);
        cex.setSeverity(SixDegreesException.kSeverity_Error);
        throw cex;
    }

    /**
     * Utility functions used by doEvent
     */
    /**
     * Fetches the legend data for a noun from the DB and records the
     * unused conversations in the LocalBrainLegendState.
     * @param  baseNoun The base noun we are to fill
     * @param  currentConvIDs List of conversationIDs used for filtering the
     *         legend properties.
     * @param  activeDocuments List of documents used for filtering.
     * @return  the fired event holding the legend data
     * @exception  SixDegreesException  Any expected exception.
     */
    GetFullLegendDataFromJDBCMgr getLegendData 
        (BaseNoun baseNoun,List currentConvIDs, ArrayList activeDocuments) throws SixDegreesException
    {

        // Uses the same fixed-key legend state as the handlers, so the unused conversations
        // written below are the ones MoreLegendData reads.
        LocalBrainLegendState LBLS = LocalBrainLegendState.getInstance("|||devuser - Hardcoded");
        FullLegendData fldOut = new FullLegendData();
        GetFullLegendDataFromJDBCMgr call = new GetFullLegendDataFromJDBCMgr(this,baseNoun,currentConvIDs, activeDocuments);

        // The message cap comes from the legend state and must be set before the event is fired.
        call.mMaxMessages = LBLS.getMaxMessages();

        mEventManager.fireEvent(call);

        // put the unused conversations in the LocalBrainLegendState
        LBLS.setUnusedConversations(call.mUnusedConversations);

        // Callers read mOutMessages, mOutFiles, mOutPeople and mUnusedConversations from the
        // returned event.
        return call;
        
    }

    /**
     * @param  the event on which to check priority
     * @return   the priority of this listener for the given event class
     */
    public int getPriority(final Class eventClass)
    {
	// Each event class is loaded by name the first time it is needed and cached in a static field.
	// GetFullNoun and TrollEvent get PRIORITY_HIGH, AddMailMessage gets PRIORITY_LOW, and any
	// other class falls through to 0.
	if (eventClass.equals
            ((getFullNounClass != null) ? getFullNounClass :
             (getFullNounClass = loadClass("com.obnetia.event.GetFullNoun"))) )
             {
	       return PRIORITY_HIGH;
             }

         if(eventClass.equals
             ((trollEventClass != null) ? trollEventClass
              : (trollEventClass = loadClass("com.obnetia.event.TrollEvent"))))
         {
             return PRIORITY_HIGH;
         }

         if(eventClass.equals
             ((addMailMessageClass != null) ? addMailMessageClass
              : (addMailMessageClass = loadClass("com.obnetia.event.AddMailMessage"))))
         {
             return PRIORITY_LOW;
         }

        // The default priority for every event class not named above.
        return 0;
    }




    //**********************************************************************/
    private BaseNoun resolveNoun(BaseNoun incomingNoun) throws SixDegreesException
    //**********************************************************************/
    {
        // if we're dealing with a new message, just do nothing
        Boolean isNewMessage = (Boolean)incomingNoun.getProperty("tmp.IsNewMessage");
        // A noun flagged as a new message is never matched against stored nouns; returning null
        // leaves the caller with the noun as it came in.
        if ((isNewMessage != null) && (isNewMessage.booleanValue() == true))
            return null;

        QueryNouns resolveEvent = new QueryNouns(this);
        resolveEvent.mInTemplateObject = incomingNoun;

        mEventManager.fireEvent(resolveEvent);

        Vector nouns = resolveEvent.mOutNounList;
        // Only a single match counts. For example, zero or two matching nouns both return null,
        // and the caller keeps the unresolved noun.
        if (nouns.size() != 1)  // can't do anything with 0 or more than 1 nouns
            return null;

        return (BaseNoun)nouns.elementAt(0);
    }


    /**
     * A null input gives null. Otherwise the elements are copied into a new ArrayList, so later
     * changes to the list do not touch the Vector.
     */
    private ArrayList toArrayList(Vector vec)
    {
        if (vec == null)
            return null;

        ArrayList ret = new ArrayList();
        ret.addAll(vec);
        return ret;
    }

    /**
     * The reverse of toArrayList, with the same null handling: elements are copied into a new
     * Vector.
     */
    private Vector toVector(ArrayList arl)
    {
        if (arl == null)
            return null;

        Vector ret = new Vector();
        ret.addAll(arl);
        return ret;
    }
}
