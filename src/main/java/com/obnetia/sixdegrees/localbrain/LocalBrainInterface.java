/*
 * Serves as the process-wide entry point to the local brain. Most methods wrap their arguments in
 * an event object, fire it through the shared EventManager, and read the answer back from that
 * same event once fireEvent returns. Several other methods only return or ignore their input. The
 * single instance is created lazily and registers itself as a listener, so it also answers
 * serial-number events from the persistence manager. When the active-noun result set is marked
 * dirty, it signals every registered SignalThrower. Signal throwers are kept in a table keyed by
 * an increasing integer id, which registerSignalCatcher hands out and removeSignalCatcher takes
 * back. The trash can and network info helpers are static, created on first use and released by
 * shutdown.
 */
package com.obnetia.sixdegrees.localbrain;

import com.obnetia.SixDegreesException;
import com.obnetia.agent.AgentManager;
import com.obnetia.agent.SetAgentTaskStateEvent;
import com.obnetia.collections.TrashCan;
import com.obnetia.event.ActiveNounResultSetIsDirty;
import com.obnetia.event.AddEvent;
import com.obnetia.event.AddMailMessage;
import com.obnetia.event.AddRelationEvent;
import com.obnetia.event.BaseListener;
import com.obnetia.event.DoesNounExistEvent;
import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.EventManagerRuntimeException;
import com.obnetia.event.GetActiveNoun;
import com.obnetia.event.GetAgentProperty;
import com.obnetia.event.GetEmailAgents;
import com.obnetia.event.GetFilesystemAgents;
import com.obnetia.event.GetFullLegendData;
import com.obnetia.event.GetFullNoun;
import com.obnetia.event.GetNoun;
import com.obnetia.event.GetSerialNumberEvent;
import com.obnetia.event.ModifyNoun;
import com.obnetia.event.MoreLegendData;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.OpenEvent;
import com.obnetia.event.QueryDeleteNouns;
import com.obnetia.event.QueryNouns;
import com.obnetia.event.RemoveAllNouns;
import com.obnetia.event.SetActiveNoun;
import com.obnetia.event.SetAgentProperty;
import com.obnetia.event.SetSerialNumberEvent;
import com.obnetia.event.SyncFileRelationEvent;
import com.obnetia.event.SyncNoun;
import com.obnetia.sixdegrees.JNIService;
import com.obnetia.sixdegrees.collections.TimeInterval;
import com.obnetia.sixdegrees.datastore.FullLegendData;
import com.obnetia.sixdegrees.network.NetInfo;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.sixdegrees.nouns.MailFolder;
import com.obnetia.sixdegrees.nouns.MailMessage;
import com.obnetia.sixdegrees.nouns.NounException;
import com.obnetia.sixdegrees.nouns.Person;
import com.obnetia.sixdegrees.preference.PersistenceManager;
import com.obnetia.sixdegrees.relations.BaseRelation;
import com.obnetia.sixdegrees.relations.HasRendition;
import com.obnetia.sixdegrees.relations.HasRevision;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * This defines the interface to the local brain.
 * Requests are forwarded as events through the EventManager.
 */
public class LocalBrainInterface implements BaseListener
{
	/**
	 * Set both by getLocalBrainInterfaceSingleton and at the end of the constructor; it stays null
	 * if the constructor throws, so the next call tries again.
	 */
	private static LocalBrainInterface mSingleton = null;
	
	// May or may not have an EventManager at all times
	private EventManager mEventManager = null;
	/**
	 * Obtained in the constructor; getPlugins and getStatus call it directly instead of firing
	 * events.
	 */
	private AgentManager mAgentManager = null;
	/**
	 * Key under which registerSignalCatcher stores the thrower id in its response table, and under
	 * which removeSignalCatcher looks it up again.
	 */
	private static final String kThrowerIdProperty = "ThrowerId.tmp";
	/**
	 * Because this is true, the constructor always calls JNIService.init.
	 */
	private static final boolean mDebug = true;
	static Category mLog = Category.getInstance(LocalBrainInterface.class);

	/**
	 * Maps Integer ids to SignalThrower instances; null until the first registerSignalCatcher
	 * call.
	 */
	private Hashtable mSignalThrowers;
	/**
	 * Last id handed out; reset to 0 only when the table is first created, so the first registered
	 * thrower gets id 1.
	 */
	private int mCurIdCounter;

	/**
	 * Backs the persistent agent properties and the stored serial number.
	 */
	private PersistenceManager mPersistenceManager = null;
	/**
	 * URL of the first email agent, cached by the ActiveNounResultSetIsDirty handler once one is
	 * known.
	 */
	private String mEmailAgentUrl = null;

	/**
	 * Static, so shared by every instance; created on the first moveNounToTrash and cleared by
	 * shutdownTrashCan.
	 */
	private static TrashCan mTrashCan = null;
	/**
	 * Static; created on the first getIpAddresses and cleared by shutdownNetInfo.
	 */
	private static NetInfo mNetInfo = null;
	
	private static final int kAgentStatus_Active = 4;
	private static final int kAgentStatus_Terminated = 5;


	public void addMailMessage(MailMessage inMessage, Person inSender,
		Vector inHasAttachment, Vector inReplyTo, boolean inDelta)
		throws LocalBrainInterfaceException, SixDegreesException
	{
		// Fires one AddMailMessage event carrying the message, sender, attachments and reply-to
		// list. A failure is logged and then rethrown in the form chosen by extractError.
		AddMailMessage addEvent = new AddMailMessage(this, inMessage,
			inSender, inHasAttachment, inReplyTo, inDelta);
		try {
			mEventManager.fireEvent(addEvent);
		} catch(SixDegreesException sde) {
			sde.logException("Exception adding mail message");
			extractError(sde);
		}
	}


	// returns the noun as found in the brain after adding it
	public BaseNoun addNoun(BaseNoun inObject, boolean inFuseNowFlag)
		throws LocalBrainInterfaceException, SixDegreesException
	{
		BaseNoun result;
		AddEvent addEvent = new AddEvent(this, inObject, inFuseNowFlag);
		
		result = null;
		try {
			mEventManager.fireEvent(addEvent);
			// After the add event returns, the noun is looked up again by ID, so the caller gets
			// the brain's stored copy. findNoun rejects noun types other than its four known
			// classes.
			result = findNoun(inObject);
		} catch(SixDegreesException sde) {
			// extractError always throws, so a failed add never falls through to return null.
			extractError(sde);
		}
		
		return result;	
		
	}


	/**
	 * Currently returns the given noun unchanged.
	 * @throws LocalBrainInterfaceException
	 */
	public BaseNoun autoCompleteActiveNoun(BaseNoun inActiveNoun)
		throws LocalBrainInterfaceException
	{
		return inActiveNoun;
	}


	/**
	 * Empty body: no event is fired and the nouns are left as they are.
	 */
	public void breakLink(BaseNoun inNoun, Vector inNouns) throws LocalBrainInterfaceException
	{}


	/**
	 * Returns the candidate vector itself, neither filtered nor reordered.
	 */
	public Vector calculateLikelyNouns(BaseNoun inNoun, Vector inNouns)
		throws LocalBrainInterfaceException
	{
		return inNouns;
	}


	/**
	 * Empty body; the active noun held by the brain is not changed here.
	 */
	public void clearActiveNoun(BaseNoun inNoun) throws LocalBrainInterfaceException
	{}


	/**
	 * Returns the argument without copying anything.
	 */
	public BaseNoun copyFileLocally(BaseNoun inFile) throws LocalBrainInterfaceException
	{
		return inFile;
	}


	/**
	 * Returns the group as given; the members vector is not used.
	 */
	public BaseNoun createGroup(BaseNoun inGroup, Vector inMembers) throws LocalBrainInterfaceException
	{
		return inGroup;
	}


	/**
	 * Empty body: no relation event is fired.
	 */
	public void createLink(BaseNoun inNoun, Vector inNouns) throws LocalBrainInterfaceException
	{}


	public void createMailInResponseTo(BaseNoun inMail) throws LocalBrainInterfaceException
	{}


	public void createMailTo(Vector inRecipients) throws LocalBrainInterfaceException
	{}


	public void createMailWith(Vector inNouns) throws LocalBrainInterfaceException
	{}


	public void createMailWithToken(Vector inTokens) throws LocalBrainInterfaceException
	{}


	/**
	 * Returns the same vector; no file is deleted and no event is fired.
	 */
	public Vector deleteFiles(Vector inFiles) throws LocalBrainInterfaceException
	{
		return inFiles;
	}


	/**
	 * Returns the same vector; no mail is deleted.
	 */
	public Vector deleteMails(Vector inMails) throws LocalBrainInterfaceException
	{
		return inMails;
	}


	public Boolean doesNounExist(BaseNoun inNoun) throws LocalBrainInterfaceException, SixDegreesException
	{
		// The check is carried out by whichever listener handles DoesNounExistEvent; its boolean
		// answer is read from the event and boxed.
		DoesNounExistEvent existEvent = new DoesNounExistEvent(this);
		existEvent.setNounToCheck(inNoun);
		mEventManager.fireEvent(existEvent);
		return Boolean.valueOf(existEvent.getResult());
	}

	
	public void establishRelationship(BaseNoun inObject, BaseRelation inPredicate, BaseNoun inSubject) throws LocalBrainInterfaceException, SixDegreesException
	{
		// tell the brain to establish a relationship
		AddRelationEvent addRel = new AddRelationEvent(this);
		addRel.mRelationToAdd = inPredicate;

		// define is called on the caller's predicate object, so inPredicate itself is changed to
		// link inObject and inSubject before the event is fired.
		addRel.mRelationToAdd.define(inObject, inSubject);
		mEventManager.fireEvent(addRel);
	}
	
	public void establishRelationships(BaseNoun inObject, BaseRelation inPredicate, Vector inSubjects) throws LocalBrainInterfaceException, SixDegreesException
	{
		// Fires one AddRelationEvent per subject, redefining the same predicate object each time.
		// An exception stops the loop and leaves the earlier relations added. An empty vector
		// fires nothing.
		for (Iterator subjects = inSubjects.iterator(); subjects.hasNext();)
			establishRelationship(inObject, inPredicate, (BaseNoun) subjects.next());
	}

	
	/**
	 * Never returns normally. An EventException is replaced by its most severe collected error,
	 * and any other exception is rethrown as it is.
	 */
	protected void extractError(SixDegreesException sde)
		throws SixDegreesException
	{
		SixDegreesException newException = null;
		
		if (sde instanceof EventException) {
			EventException ee = (EventException)sde;
			newException = ee.getMostSevereError();
		} else {
			newException = sde;
		}

		throw newException;
	}
	
	
	/**
	 * Returns the given noun object from the brain, if it exists.
	 * otherwise, returns null.
	 */
	public BaseNoun findNoun(BaseNoun inTemplate) throws LocalBrainInterfaceException, SixDegreesException
	{
		GetNoun getNoun = new GetNoun(this);
		Class type;
		
		getNoun.mInNounID = inTemplate.getID();

		// Subclasses are mapped to one of four base class names, so a subclass of FileInstance is
		// requested under FileInstance's name. getNoun, by contrast, sends the exact runtime class
		// name.
		if (inTemplate instanceof FileInstance) {
			type = FileInstance.class;
			getNoun.mInNounType = type.getName();
		} else if (inTemplate instanceof MailMessage) {
			type = MailMessage.class;	
			getNoun.mInNounType = type.getName();
		} else if (inTemplate instanceof Person) {
			type = Person.class;
			getNoun.mInNounType = type.getName();
		} else if (inTemplate instanceof MailFolder) {
			type = MailFolder.class;
			getNoun.mInNounType = type.getName();
		} else {
			// Any other noun type is rejected before an event is fired.
			throw new LocalBrainInterfaceException("com.obnetia.portico.ExceptionResources", "badNounType", (Exception) null);
		}
		
		mEventManager.fireEvent(getNoun);
		// May be null when the brain has no such noun; unlike getNoun, this method does not throw
		// in that case.
		return getNoun.mOutNoun;
	}


	public Vector findNouns(BaseNoun inTemplate) throws LocalBrainInterfaceException, SixDegreesException
	{
		QueryNouns queryNouns = new QueryNouns(this);
		// The template object itself is the query; the matching nouns come back in mOutNounList.
		queryNouns.mInTemplateObject = inTemplate;
		mEventManager.fireEvent(queryNouns);
		return queryNouns.mOutNounList;
	}


	/**
	 * This method gets the value stored in the agent's configuration.
	 * The configuration is normally stored as properties on the agent.
	 *
	 * @param inAgentUrl    The unique URL associated with the agent
	 * @param inPropertyName  The name of the property whose value should be returned
	 * @return  The value of the property requested or null if that property has not been set
	 * @exception LocalBrainInterfaceException
	 * @exception SixDegreesException (any problems in the agent)
	 */
	public Object getAgentProperty(String inAgentUrl, String inPropertyName)
		throws LocalBrainInterfaceException, SixDegreesException
	{
		GetAgentProperty  agentProperty;
		Object  outProperty = null;

		agentProperty = new GetAgentProperty(this, inAgentUrl, inPropertyName);
		mEventManager.fireEvent(agentProperty);

		outProperty = agentProperty.getProperty();

		return outProperty;
	}


    /**
	 * This method gets a vector of agent URLs of the email agents on the system
     *
     * @return A vector of agent URLs (Strings) of the email agents
     * @exception LocalBrainInterfaceException
     * @exception SixDegreesException (any problems in the agent)
     */
	public Vector getEmailAgents()
		throws LocalBrainInterfaceException, SixDegreesException
	{
		GetEmailAgents	gea = new GetEmailAgents(this);
		mEventManager.fireEvent(gea);
		return gea.getUrls();
	}

	
	/**
	 * Returns the email folders to move to; currently returns inMoveTo unchanged.
	 * 
	 * @param inMoveFrom - the folders being moved from
	 * @param inMoveTo - the folders being moved to
	 * @return inMoveTo
	 * @throws LocalBrainInterfaceException
	 */
	public Vector getEmailFoldersForMove(Vector inMoveFrom, Vector inMoveTo)
		throws LocalBrainInterfaceException
	{
		return inMoveTo;
	}


	/**
	 * Returns the folders on which a troll task should be run;
	 * currently returns inPossibleFolders unchanged.
	 * 
	 * @param inPossibleFolders - the folders that might need a troll task run on them
	 * @return inPossibleFolders
	 * @throws LocalBrainInterfaceException
	 */
	public Vector getEmailFoldersForTroll(Vector inPossibleFolders)
		throws LocalBrainInterfaceException
	{
		return inPossibleFolders;
	}

	
	/**
	 * This method gets a vector of agent URLs of the filesystem agents on the system
	 *
	 * @return A vector of agent URLs (Strings) of the filesystem agents
	 * @exception LocalBrainInterfaceException
	 * @exception SixDegreesException (any problems in the agent)
	 */
	public Vector getFilesystemAgents()
		throws LocalBrainInterfaceException, SixDegreesException
	{
		GetFilesystemAgents	gea = new GetFilesystemAgents(this);
		
		mEventManager.fireEvent(gea);
		return gea.getUrls();
	}


	/*
	 * This method requests a full-legend data set for the active noun and
	 * returns it as a hashtable.
	 */
	public Hashtable getFullLegendData()
		throws LocalBrainInterfaceException, SixDegreesException
	{
		// keep track of the GetFullLegendData message latency
		final long t1 = System.currentTimeMillis();
		
		FullLegendData fullLegend;
		// The active noun is fetched with a separate event first, because the legend request needs
		// it as its source noun.
		GetActiveNoun  activeNoun = new GetActiveNoun(this);

		mEventManager.fireEvent(activeNoun);
		BaseNoun active = activeNoun.mOutActiveNoun;
		
		GetFullLegendData getFullLegendEvent = new GetFullLegendData(this);
		getFullLegendEvent.setInSourceNoun(active);
			
		// With no active noun, the legend event is never fired and an empty table is returned
		// instead of an error.
		if(active == null) {
			mLog.debug(" Firing GetFullLegendData Event but active noun is NULL ");
			return new Hashtable();
		}	
		mLog.debug("Firing GetFullLegendData Event for Noun: " + active.toString());	
		mEventManager.fireEvent(getFullLegendEvent);
		
		// get the data back
		fullLegend = getFullLegendEvent.getOutFullLegendData();
		// A handler that leaves no legend data is treated as an error, not as an empty result.
		if (fullLegend == null){
			throw new LocalBrainInterfaceException("com.obnetia.portico.ExceptionResources", "badLegendData", (Exception) null);
		}

		Hashtable outgoingLegend = fullLegend.toHashtable();
		final long t2 = System.currentTimeMillis();
		// Round-trip time covers both events and the table conversion, measured from the start of
		// the method.
		mLog.debug("++++++: getFullLegendData roundtrip from LBInterface takes : "+ (t2 - t1 ) + " ms.");

		return outgoingLegend;
	}


	public BaseNoun getFullNoun(final BaseNoun nounToFill) throws LocalBrainInterfaceException, SixDegreesException
	{
		BaseNoun result = null;
		
		GetFullNoun getFullNoun = new GetFullNoun(this);
		
		// The handler fills in the passed noun. A null result becomes a NounException with
		// implement severity, whose texts come from the foundation resource bundle.
		getFullNoun.setNounToFill(nounToFill);
		mEventManager.fireEvent(getFullNoun);

		result = getFullNoun.getNounToFill();
		
		if(result == null) {
			ResourceBundle bundle = ResourceBundle.getBundle(
				"com.obnetia.foundation.ExceptionResources", Locale.getDefault());
			SixDegreesException nounEx = new NounException(
				bundle.getString("nounNotFound  pkg"),
				"nounNotFound", bundle.getString("nounNotFound"));
			nounEx.setSeverity(SixDegreesException.kSeverity_Implement);
			throw nounEx;
		}
		return result;
	}


	/*
	 *	this method returns the list of IP addresses for the
	 *  host
	 */
	public Vector getIpAddresses(boolean inIncludeLoopback) throws SixDegreesException
	{
		// Created on the first call and reused afterwards; after shutdownNetInfo, a new one is
		// built on the next call.
		if (mNetInfo == null) {
			mNetInfo = new NetInfo(TimeInterval.ONCE_AN_HOUR);
		}

		return mNetInfo.getIpAddresses(inIncludeLoopback);
	}		


	/**
	 * Return the singleton object for manipulating the
	 * LocalBrain interface.
	 */
	public static LocalBrainInterface getLocalBrainInterfaceSingleton() throws LocalBrainInterfaceException
	{
		// Lazy creation with no locking; the constructor also stores itself into mSingleton.
		if(LocalBrainInterface.mSingleton == null)
			LocalBrainInterface.mSingleton = new LocalBrainInterface();
		return LocalBrainInterface.mSingleton;
	}


	/*
	 * This method requests more legend data for the given group and
	 * returns it as a hashtable.
	 */	
	public Hashtable getMoreLegendData(String inGroupId) throws LocalBrainInterfaceException, SixDegreesException
	{
		FullLegendData fullLegend;
		// Works like getFullLegendData but is keyed by a group id and skips the active-noun
		// lookup; missing data throws under a different resource key.
		MoreLegendData  getMoreLegend = new MoreLegendData(this, inGroupId);

		mEventManager.fireEvent(getMoreLegend);
		
		// get the data back
		fullLegend = getMoreLegend.getOutFullLegendData();
		if (fullLegend == null){
			throw new LocalBrainInterfaceException("com.obnetia.portico.ExceptionResources", "badLegendData2", (Exception) null);
		}

		Hashtable outgoingHash = fullLegend.toHashtable();
		return outgoingHash;
	}


	public BaseNoun getNoun(final BaseNoun inTemplate) throws LocalBrainInterfaceException, SixDegreesException
	{
		BaseNoun result;
		GetNoun getNoun = new GetNoun(this);
		
		getNoun.mInNounID = inTemplate.getID();
		// Sends the exact runtime class name, so for a subclass the requested type differs from
		// the one findNoun would send.
		Class type = inTemplate.getClass();
		getNoun.mInNounType = type.getName();
			
		mEventManager.fireEvent(getNoun);
		result = getNoun.mOutNoun;
		// A missing noun is reported as a NounException rather than as null.
		if(result == null) {
			ResourceBundle bundle = ResourceBundle.getBundle(
				"com.obnetia.foundation.ExceptionResources", Locale.getDefault());
			SixDegreesException nounEx = new NounException(
				bundle.getString("nounNotFound  pkg"),
				"nounNotFound", bundle.getString("nounNotFound"));
			nounEx.setSeverity(SixDegreesException.kSeverity_Implement);
			throw nounEx;
		}
		return result;
	}


	public Object getNounProperty(BaseNoun inNoun, String inName) throws LocalBrainInterfaceException, SixDegreesException
	{
		// getNoun throws NounException when the noun is missing, so that error reaches the caller.
		// The property is read from the brain's copy, not from the argument.
		inNoun = this.getNoun(inNoun);
		if(inNoun == null)
			return null;
		return inNoun.getProperty(inName);
	}


	public Object getPersistentAgentProperty(final String inAgentUrl,
											 final String inPropertyName)
		throws LocalBrainInterfaceException, SixDegreesException
	{
		// Read directly from the persistence manager, keyed by agent URL and property name, with
		// no event fired.
		return mPersistenceManager.getProperty(inAgentUrl, inPropertyName);
	}

	public Vector getPlugins() throws LocalBrainInterfaceException
	{
		// Delegates straight to the agent manager without an event.
		return mAgentManager.getPlugins();
	}
	

	/**
	 * Every noun class gets priority 0.
	 */
	public int getPriority(Class inNounClass) {
		return 0;
	}
	

	/**
	 * Currently returns inInitialNouns unchanged.
	 */
	public Vector getRecentNouns(Vector inInitialNouns)
		throws LocalBrainInterfaceException
	{
		return inInitialNouns;
	}


	public String getSerialNumber() throws LocalBrainInterfaceException, SixDegreesException
	{
		// This instance registers itself as a listener in the constructor and has a doEvent
		// overload for this event, which reads the stored value.
		GetSerialNumberEvent getSerialNumberEvent = new GetSerialNumberEvent(this);
		mEventManager.fireEvent(getSerialNumberEvent);
		String  outSerialNumber = getSerialNumberEvent.getSerialNumber(); 
		
		// A missing serial number is returned as an empty string rather than null.
		if (outSerialNumber == null) {
			outSerialNumber = "";
		}

		return outSerialNumber;
	}


	public Vector getStatus() throws LocalBrainInterfaceException, SixDegreesException
	{
		// Status comes straight from the agent manager.
		return mAgentManager.getStatus();
	}


	public void modifyNoun(final String inNounId, final BaseNoun inNounInfo) throws LocalBrainInterfaceException, SixDegreesException
	{
		// The target id is sent separately from the noun carrying the new information.
		ModifyNoun modifyNoun = new ModifyNoun(this, inNounId, inNounInfo);
		mEventManager.fireEvent(modifyNoun);
	}


	public Vector moveFilesToFolder(Vector inFiles, BaseNoun inFolder)
		throws LocalBrainInterfaceException
	{
		// Returns the file vector unchanged; nothing is moved.
		return inFiles;	
	}
	

	public Vector moveFilesToFolders(Vector inFiles, Vector inFolders)
		throws LocalBrainInterfaceException
	{
		return inFiles;
	}
	

	public Vector moveMailToMailFolder(Vector inMails, BaseNoun inFolder)
		throws LocalBrainInterfaceException
	{
		// Returns the mail vector unchanged; nothing is moved.
		return inMails;
	}
	
	public Vector moveMailToMailFolders(Vector inMails, Vector inFolders)
		throws LocalBrainInterfaceException
	{
		return inMails;
	}


	public void moveNounToTrash(final BaseNoun inNoun) throws SixDegreesException
	{
		// The trash can is created on the first call and kept in a static field; shutdownTrashCan
		// releases it.
		if (mTrashCan == null) {
			mTrashCan = new TrashCan(60);
		}
		mTrashCan.throwaway(inNoun);
	}


	public void openNoun(final BaseNoun inNoun) throws LocalBrainInterfaceException, SixDegreesException
	{
		// Opening is left to whichever listener handles OpenEvent.
		OpenEvent openEvent = new OpenEvent(this, inNoun);
		mEventManager.fireEvent(openEvent);
	}


	// returns a summary of the plugin's name and properties
	public String registerPlugin(final Hashtable inPluginDesc) throws LocalBrainInterfaceException
	{
		// A null table throws here, outside the try. A missing name entry yields "Name: null".
		String  pluginName = (String)inPluginDesc.get("name");
		StringBuffer buf = new StringBuffer("Name: " + pluginName + " Properties: ");
		
		try {
			// Every entry, including name, is appended as "key = value; " in the table's iteration
			// order. For example, a table holding only name=x gives "Name: x Properties: name = x;
			// ".
			Iterator props = inPluginDesc.entrySet().iterator();
			while(props.hasNext()) {
				Map.Entry entry = (Map.Entry)props.next();
				buf.append(entry.getKey() + " = " + (String)entry.getValue() + "; ");
			}
		} catch(Exception e) {
			// A non-String value fails the cast; the error is logged and the summary built so far
			// is returned.
			SixDegreesException.mLog.error("registerPlugin()", e);
		}
		return buf.toString();
	}
	

	public Hashtable registerSignalCatcher(String inThrowerClassname,
									   	   Hashtable inProperties)
		throws LocalBrainInterfaceException
	{
		// Fetched up front because the table-creation failure below takes its message texts from
		// this bundle.
		ResourceBundle bundle = ResourceBundle.getBundle("com.obnetia.portico.ExceptionResources", Locale.getDefault());
		try {
			// The table and counter are created on the first registration only, so ids keep rising
			// across later calls.
			if (mSignalThrowers == null) {
				mSignalThrowers = new Hashtable();
				mCurIdCounter = 0;
			}
		} catch (Exception e) {
			LocalBrainInterfaceException newE = new LocalBrainInterfaceException(
				bundle.getString("unknownEx  pkg"),
				"unknownEx", bundle.getString("unknownEx"));
			newE.setSeverity(SixDegreesException.kSeverity_Error);
			newE.setSourceException(e);
			newE.logException("LocalBrainInterface() constructor");
			throw newE;
		}
		try {
			Hashtable response = null;
			SignalThrower newThrower = null;
			// The class is loaded without running its static initializers. It is checked against
			// SignalThrower before any instance is made, so a wrong class fails as
			// ClassCastException and is reported as illegalClass.
			Class newThrowerClass = Class.forName(inThrowerClassname, false,
				LocalBrainInterface.class.getClassLoader());
			if (!SignalThrower.class.isAssignableFrom(newThrowerClass)) {
				throw new ClassCastException(inThrowerClassname);
			}
			// Needs an accessible no-argument constructor; otherwise InstantiationException or
			// IllegalAccessException is mapped to its own resource key below.
			newThrower = (SignalThrower) newThrowerClass.newInstance();
			newThrower.setProperties(inProperties);
			// Properties must be set before establishThrower, whose returned table becomes the
			// caller's response.
			response = newThrower.establishThrower();

			// The id is assigned only after establishThrower succeeds, so a failed thrower uses up
			// no id. For example, the first two successful registrations get ids 1 and 2.
			mCurIdCounter++;
			mSignalThrowers.put(Integer.valueOf(mCurIdCounter), newThrower);
			// add the id of this thrower to the response so we can remove it later
			response.put(kThrowerIdProperty, Integer.valueOf(mCurIdCounter));
			// The caller must pass this table back to removeSignalCatcher to tear the thrower
			// down.
			return response;
		} catch(ClassNotFoundException cnfe) {
			LocalBrainInterfaceException e = new LocalBrainInterfaceException(
				bundle.getString("classNotFound  pkg") ,
				"classNotFound",bundle.getString("classNotFound"));
			e.setSeverity(SixDegreesException.kSeverity_Error);
			e.setSourceException(cnfe);
			mLog.info("Unfortunately, this registerSignalCatcher() exception must be logged this way to avoid breaking the xmlrpc unit tests");
			throw e;
		} catch (InstantiationException ie) {
			// Each specific failure uses its own resource key and attaches the class name under
			// throwername.
			LocalBrainInterfaceException e = new LocalBrainInterfaceException("com.obnetia.portico.ExceptionResources", "badThrower", ie);
			Hashtable  params = new Hashtable();
			params.put("throwername", inThrowerClassname);
			e.setParamList(params);
			throw e;
		} catch (IllegalAccessException iae) {
			LocalBrainInterfaceException e = new LocalBrainInterfaceException("com.obnetia.portico.ExceptionResources", "illegalAccess", iae);
			Hashtable  params = new Hashtable();
			params.put("throwername", inThrowerClassname);
			e.setParamList(params);
			throw e;
		} catch (ClassCastException cce) {
			LocalBrainInterfaceException e = new LocalBrainInterfaceException("com.obnetia.portico.ExceptionResources", "illegalClass", cce);
			Hashtable  params = new Hashtable();
			params.put("throwername", inThrowerClassname);
			e.setParamList(params);
			throw e;
		} catch (SignalThrowerException ste) {
			LocalBrainInterfaceException e = new LocalBrainInterfaceException("com.obnetia.portico.ExceptionResources", "badThrower2", ste);
			Hashtable  params = new Hashtable();
			params.put("throwername", inThrowerClassname);
			e.setParamList(params);
			throw e;
		} catch (Exception ex) {
			// Any other failure ends here as genericException with the class name attached,
			// including a null response table from establishThrower.
			LocalBrainInterfaceException e = new LocalBrainInterfaceException("com.obnetia.portico.ExceptionResources", "genericException", ex);
			Hashtable  params = new Hashtable();
			params.put("throwername", inThrowerClassname);
			e.setParamList(params);
			throw e;
		}
	}
	

	public void removeAllNouns() throws LocalBrainInterfaceException, SixDegreesException
	{
		// Clearing is done entirely by the handler of RemoveAllNouns.
		RemoveAllNouns removeAllNouns = new RemoveAllNouns(this);
		mEventManager.fireEvent(removeAllNouns);	
	}

	
	public void removeNoun(BaseNoun inNoun)
		throws LocalBrainInterfaceException, SixDegreesException
	{
		// A null noun is ignored without firing any event.
		if(inNoun == null)
			return;
		QueryDeleteNouns removeList = new QueryDeleteNouns(this);
		// The noun is sent as a delete template, so which nouns get removed depends on how the
		// handler matches it.
		removeList.mInTemplateObject = inNoun;
		mEventManager.fireEvent(removeList);
	}
	
	
	public void removeRelationship(BaseNoun inObject, BaseRelation inPredicate, BaseNoun inSubject) throws LocalBrainInterfaceException
	{}
		
	public void removeRelationships(BaseNoun inObject, BaseRelation inPredicate, Vector inSubjects) throws LocalBrainInterfaceException
	{}

	
	/* The hashtable inParams should be the response hashtable that was returned
	 * by registerSignalCatcher
	 */
	public int removeSignalCatcher(Hashtable inParams) throws LocalBrainInterfaceException
	{
		// With no prior registration there is no table, and the call fails at once.
		if (mSignalThrowers == null) {
			throw new LocalBrainInterfaceException("com.obnetia.portico.ExceptionResources", "noThrowersToRemove", (Exception) null);
		} else {
			try {
                SignalThrower thrower = null;
				int response;
				// Reads back the id stored by registerSignalCatcher; a value that is not an
				// Integer fails the cast and is wrapped like the other errors.
				Integer throwerId = (Integer) inParams.get(kThrowerIdProperty);
				if (throwerId == null) {
					SixDegreesException e = new LocalBrainInterfaceException("com.obnetia.portico.ExceptionResources", "noThrowerId", (Exception) null);
					Hashtable params = new Hashtable();
					params.put("throweridproperty", kThrowerIdProperty);
					e.setParamList(params);
					throw e;
				} else {
					response = throwerId.intValue();
				}
				thrower = (SignalThrower) mSignalThrowers.get(Integer.valueOf(response));
				if (thrower == null) {
					throw new LocalBrainInterfaceException("com.obnetia.portico.ExceptionResources", "noThrower", (Exception) null);
				}
				// The thrower is torn down before it leaves the table, so if removeThrower throws,
				// the entry stays registered.
				thrower.removeThrower();
				thrower = (SignalThrower) mSignalThrowers.remove(Integer.valueOf(response));
				if (thrower == null) {
					throw new LocalBrainInterfaceException("com.obnetia.portico.ExceptionResources", "noThrower", (Exception) null);
				}
			
				// Returns the id of the thrower that was removed.
				return response;
			} catch (Exception ex) {
				// Every failure above, including the ones thrown inside this block, is rewrapped
				// as noThrower with the original as its source.
				LocalBrainInterfaceException newE = new LocalBrainInterfaceException("com.obnetia.portico.ExceptionResources", "noThrower", ex);
				throw newE;
			}
		}
	}
	

	public BaseNoun setActiveNoun(final BaseNoun inNoun) throws LocalBrainInterfaceException, SixDegreesException
	{
		BaseNoun result;
		// The brain's view of the new active noun is not read back; the caller's own noun is
		// returned.
		SetActiveNoun setActiveNoun = new SetActiveNoun(this, inNoun);
		mEventManager.fireEvent(setActiveNoun);
		result = inNoun; 	// TODO - get result from brain
		return result;
	}
	
	
	/**
	 * This method sets the runtime value of an agent's property.
	 * 
	 * @param inAgentUrl    The unique URL associated with the agent
	 * @param inPropertyName  The name of the property whose value will be set
	 * @param inProperty    The value to be associated with this property name
     * @exception LocalBrainInterfaceException
     * @exception SixDegreesException (any problems in the agent)
	 */
	public void setAgentProperty(String inAgentUrl, String inPropertyName, Object inProperty)
		throws LocalBrainInterfaceException, SixDegreesException
	{
		SetAgentProperty  setAgentProp = new SetAgentProperty(this, inAgentUrl, inPropertyName, inProperty);

		mEventManager.fireEvent(setAgentProp);
	}


	public boolean setAgentTaskState(final String inAgentUrl, final String inTaskId,
									 final int inTaskState)
		throws LocalBrainInterfaceException, SixDegreesException
	{
		SetAgentTaskStateEvent satse = new SetAgentTaskStateEvent(this);

		satse.setAgentUrl(inAgentUrl);
		satse.setTaskId(inTaskId);
		satse.setTaskState(inTaskState);
		mEventManager.fireEvent(satse);

		// Returns true whenever fireEvent returns; failures surface only as exceptions.
		return true;
	}


	public void setEmailFoldersForTroll(Vector inFolders) throws LocalBrainInterfaceException
	{}


	public void setPersistentAgentProperty(final String inAgentUrl,
										   final String inPropertyName,
										   final Object inPropertyValue)
		throws LocalBrainInterfaceException, SixDegreesException
	{
		// Written directly to the persistence manager with no event fired.
		mPersistenceManager.setProperty(inAgentUrl, inPropertyName, inPropertyValue);
	}


	public void setSerialNumber(final String inSerialNumber) throws LocalBrainInterfaceException, SixDegreesException
	{
		SetSerialNumberEvent setSerialNumberEvent = new SetSerialNumberEvent(this, inSerialNumber);

		// This instance's doEvent(SetSerialNumberEvent) overload stores the value under the same
		// key that the get handler reads.
		mEventManager.fireEvent(setSerialNumberEvent);
	}


	/**
	 * Should be called at program shutdown to do any required cleanup and shutdown
	 */
	public void shutdown()
	{
		// The trash can is shut down before the network info. Each call does nothing when its
		// helper was never created.
		shutdownTrashCan();
		shutdownNetInfo();
	}
	

	public void shutdownNetInfo()
	{
		if (mNetInfo != null) {
			mNetInfo.shutdown();
			// Nulling the field lets getIpAddresses build a fresh NetInfo if it is called after
			// shutdown.
			mNetInfo = null;
		}
	}
	

	public void shutdownTrashCan()
	{
		if (mTrashCan != null) {
			mTrashCan.shutdown();
			// Nulling the field lets moveNounToTrash create a new trash can if it is called after
			// shutdown.
			mTrashCan = null;
		}
	}
	


	public void syncNoun(final Vector inUrls) throws LocalBrainInterfaceException, SixDegreesException
	{
		mLog.info("LocalBrainInterface.syncNoun");
		SyncNoun syncNoun = new SyncNoun(this);
		// The handler receives only the URL list; which nouns get synced is decided there.
		syncNoun.setUrls(inUrls);
		mEventManager.fireEvent(syncNoun);	
	}


	/**
	 * Fires a SyncFileRelationEvent for the given files. 'Revision' and 'Rendition'
	 * are treated as 'SaveSync'.
	 * 
	 * @param inSourceFile [in] may be NULL for a SaveSync
	 * @param inTargetFile [in] Cannot be NULL
	 * @param inRelationName [in] Either 'Revision' for HasRevision, 'Rendition' for HasRendition 
	 *                            or 'SaveSync'.
	 * @throws LocalBrainInterfaceException
	 * @throws SixDegreesException
	 */
	public void syncFileRelation(FileInstance inSourceFile, FileInstance inTargetFile,
								 String inRelationName)
		throws LocalBrainInterfaceException, SixDegreesException
	{
		String  relationClassName = null;
		Class relationClass = null;

		// Revision and Rendition are rewritten to SaveSync before the name is matched, so both
		// take the SaveSync path below.
		if (inRelationName.equals("Revision") || inRelationName.equals("Rendition")) {
			inRelationName = "SaveSync";
		}
		
		if (inRelationName.equals("Revision")) {
			relationClass = HasRevision.class;
			relationClassName = relationClass.getName();
		} else if (inRelationName.equals("Rendition")) {
			relationClass = HasRendition.class;
			relationClassName = relationClass.getName();
		} else if (inRelationName.equals("SaveSync")) {
			relationClassName = "SaveSync";
		} else {
			// Any other name is rejected before anything is logged or fired.
			throw new LocalBrainInterfaceException("com.obnetia.portico.ExceptionResources", "unknownRelationName", (Exception) null);
		}

		// inTargetFile must not be null here, because its ID is read for this log line before the
		// null-ID checks.
		mLog.debug("++++ : LocalBrainInterface is receiving file sync calls. relation name = " + relationClassName + "targetFile URL_ID = " + inTargetFile.getID());

		// this should not be null
		if(inRelationName.equals("SaveSync")) {
			// SaveSync needs only the target's ID, so the source may be null. The other branch
			// demands IDs on both files.
			if (inTargetFile.getID() == null) {
				throw new LocalBrainInterfaceException("com.obnetia.portico.ExceptionResources", "nullURL", (Exception) null);
			}
		} else {
			if ((inSourceFile.getID() == null) || (inTargetFile.getID() == null)) {
				mLog.error("syncFileRelation: source file and target file URLs cannot be null", null);
				throw new LocalBrainInterfaceException("com.obnetia.portico.ExceptionResources", "nullURL2", (Exception) null);
			}
		}

		// The relation is passed by class name, or as the literal SaveSync.
		SyncFileRelationEvent syncFile = new SyncFileRelationEvent(this, inSourceFile, inTargetFile, relationClassName);

		mEventManager.fireEvent(syncFile);
	}
	

	public void syncRelationships(BaseNoun inObject, BaseRelation inPredicate, Vector inSubjects) throws LocalBrainInterfaceException
	{}


	public String updatePluginStatus(final String inPluginName, final int inStatus)
		throws LocalBrainInterfaceException
	{
		// Returns the plugin name; the status value is not used.
		return inPluginName;
	}


	/**
	 * Constructor declared private so no one can instantiate the LocalBrainInterface 
	 */
	private LocalBrainInterface() throws LocalBrainInterfaceException
	{
		try {
			// Gets the shared event manager and registers this object as a listener, so that the
			// doEvent handlers below can be called.
			mEventManager = EventManager.getEventManagerSingleton();
			mEventManager.addEventListener(this);
			mSignalThrowers = null;
			// The agent manager is also registered as a listener; its failures reach the catch
			// blocks below only as the two listed exception types.
			mAgentManager = AgentManager.addInstanceAsEventListener();
		} catch(NoEventManagerException nme) {
			// Each failure is wrapped with a resource-bundle message, error severity and the
			// original exception as source, then logged and thrown. mSingleton stays unset.
			ResourceBundle bundle = ResourceBundle.getBundle(
				"com.obnetia.portico.ExceptionResources", Locale.getDefault());
			LocalBrainInterfaceException newE = new LocalBrainInterfaceException(
				bundle.getString("noEventMgr  pkg"),
				"noEventMgr", bundle.getString("noEventMgr"));
			newE.setSeverity(SixDegreesException.kSeverity_Error);
			newE.setSourceException(nme);
			newE.logException("LocalBrainInterface() constructor");
			throw newE;
		} catch(EventManagerRuntimeException eme) {
			ResourceBundle bundle = ResourceBundle.getBundle(
				"com.obnetia.portico.ExceptionResources", Locale.getDefault());
			LocalBrainInterfaceException newE = new LocalBrainInterfaceException(
				bundle.getString("cannotAddListener  pkg"),
				"cannotAddListener", bundle.getString("cannotAddListener"));
			newE.setSeverity(SixDegreesException.kSeverity_Error);
			newE.setSourceException(eme);
			newE.logException("LocalBrainInterface() constructor");
			throw newE;
		}
			
		try {
			mPersistenceManager = PersistenceManager.getInstance();
		} catch(SixDegreesException se) {
			ResourceBundle bundle = ResourceBundle.getBundle(
				"com.obnetia.portico.ExceptionResources", Locale.getDefault());
			LocalBrainInterfaceException newE = new LocalBrainInterfaceException(
				bundle.getString("noPersistenceMgr  pkg"),
				"noPersistenceMgr", bundle.getString("noPersistenceMgr"));
			newE.setSeverity(SixDegreesException.kSeverity_Error);
			newE.setSourceException(se);
			// Here the source exception is logged, not the wrapper.
			se.logException(" could not get persistance manager. ");
			throw newE;
		}
		
		if(LocalBrainInterface.mDebug)
			JNIService.init();
		// Stored last, so only a fully built instance ever becomes the singleton.
		mSingleton = this;
	}
	
	/** The serial number is kept with the local brain's own persistent properties */
	public void doEvent(GetSerialNumberEvent inEvent) throws SixDegreesException
	{
		// The value is read under the agent URL generated from a fixed name, property
		// SerialNumber, which is the same key that the set handler writes.
		inEvent.setSerialNumber((String) mPersistenceManager.getProperty(
			com.obnetia.sixdegrees.URL.URLGenerator.generateAgentURL("com.obnetia.sixdegrees.LB"), "SerialNumber"));
	}

	public void doEvent(SetSerialNumberEvent inEvent) throws SixDegreesException
	{
		mPersistenceManager.setProperty(com.obnetia.sixdegrees.URL.URLGenerator.generateAgentURL("com.obnetia.sixdegrees.LB"),
			"SerialNumber", inEvent.getSerialNumber());
	}

	public void doEvent(ActiveNounResultSetIsDirty inEvent)
		throws SixDegreesException, SignalThrowerException {

		// The email agent URL is fetched once and cached. With no email agents yet, the event is
		// dropped and the lookup is retried on the next one.
		if (mEmailAgentUrl == null){
			GetEmailAgents	gea = new GetEmailAgents(this);
			mEventManager.fireEvent(gea);
			Vector urls = gea.getUrls();
			if ((urls == null) || (urls.size() == 0)){
				// I dont have my URL yet!
				return;
			}
			if (urls.size()>1) {
				mLog.info("More than one email agent, this may not work correctly!");
			}
			// With several agents, only the first one's TrollComplete flag is watched.
			mEmailAgentUrl = (String)urls.elementAt(0);
		}

		boolean done = false;
		GetAgentProperty gap = new GetAgentProperty(this, mEmailAgentUrl, 
																     "TrollComplete");
		mEventManager.fireEvent(gap);
		// A property that has not been set comes back null and is treated as not done.
		Boolean result = (Boolean) gap.getProperty();
		
		if (result != null){
		    done = result.booleanValue();
		}

		if (!done) {
			// we are going to signal when this is true
			return;
		}

		// Each registered thrower receives the ActiveNounChanged signal. A thrower that throws
		// stops the loop, and the remaining throwers are not signalled.
		if (mSignalThrowers != null) {	
			Enumeration signalThrowers = mSignalThrowers.elements();
			SignalThrower currThrower;
			while (signalThrowers.hasMoreElements()) {
				currThrower = (SignalThrower) signalThrowers.nextElement();
				currThrower.throwSignal(SignalThrower.kBrainSignal_ActiveNounChanged);
			}
		}
	}

}
