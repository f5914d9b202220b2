package com.obnetia.xmlrpc;

import com.obnetia.SixDegreesException;
import com.obnetia.event.EventException;
import com.obnetia.sixdegrees.localbrain.LocalBrainInterface;
import com.obnetia.sixdegrees.localbrain.LocalBrainInterfaceException;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.sixdegrees.nouns.MailMessage;
import com.obnetia.sixdegrees.nouns.NounException;
import com.obnetia.sixdegrees.nouns.NounFactory;
import com.obnetia.sixdegrees.nouns.Person;
import com.obnetia.sixdegrees.relations.BaseRelation;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;

/**
 * This class provides the functionality to invoke methods on the LocalBrainInterface
 * through an XMLrpc mechanism. We want to invoke methods that mutate the state
 * of the LocalBrain, so basically any method should be OK.
 *
 * Methods of form "get<SomeParam>" can return any object in the Message. If the object
 * should beconsumed outside the LocalBrainRPCInterface (i.e. by the client or XMLRPCServer)then it must be made XML-RPC friendly (i.e. fixOutgoingHash(), fixOutGoinVector() )
 *
 * Methods of form "set<SomeParam>" can optionally take an object into the Message. If the object
 * come from outside the LocalBrainRPCInterfaces  then it must be massaged by fixIncomingHash()
 *
 */

public class LocalBrainRPCInterface implements XmlRpcHandler {

	/**
	 * Key suffix marking a 64-bit value sent as a decimal string, because XML-RPC integers are
	 * 32-bit.
	 */
	private static final String longIndicator = ":long";
	private static LocalBrainRPCInterface mSingleton = null;
	private static LocalBrainInterface mLocalBrain = null;
	/**
	 * Logs under the LocalBrainInterface category, not this class's.
	 */
	private static Category mLog = Category.getInstance(LocalBrainInterface.class);
	private static final int kAgentStatus_Active = 4;
	private static final int kAgentStatus_Terminated = 5;
	/**
	 * Keys of the reply table built by execute. The kFault_ keys name the entries of each fault
	 * table built by exceptionToTable.
	 */
	public static final String kFaultKey = "fault";
	public static final String kSuccessKey = "success";
	public static final String kFault_PackageKey = "package";
	public static final String kFault_IDKey = "id";
	public static final String kFault_SeverityKey = "severity";
	public static final String kFault_DefaultStringKey = "default_string";
	public static final String kFault_PreviousErrorKey = "previous_error";
	public static final String kFault_ParameterListKey = "parameter_list";
	public static final String kFault_Parameter_StackTrace = "stack_trace";

	private LocalBrainRPCInterface() throws LocalBrainRPCInterfaceException {
		try {
			// mLocalBrain is static, so every method works on this one shared instance.
			mLocalBrain = LocalBrainInterface.getLocalBrainInterfaceSingleton();
		} catch (LocalBrainInterfaceException e) {
			e.logException(" The rpc version of the LBI could not load the basic parent interface. ");
			throw new LocalBrainRPCInterfaceException("Cannot Get LocalBrainInterface", e);
		}
		// Set only after the LocalBrainInterface was obtained. A failed construction leaves
		// mSingleton null, and the next getLocalBrainRPCInterfaceSingleton call tries again.
		mSingleton = this;
	}


	/**
	 * addMailMessage
	 * Add information about a mail message that is coming from the executable.
	 * (This occurs for automated retreival)
	 * @param messageTable A table representation of a MailMessage
	 * @param senderTable A table representation of a Person
	 * @param recipientTables A set of Recipients for the mail message.  The contents must be Persons
	 * @param attachmentTables All the attachments to the mail message.  The contents must be Files
	 * @param doAutoAssociate boolean value indicating whether an
	 * 	 automatic email relationship resolving should be done.
	 * 	 This is important to note because if set to true, the
	 * 	 LocalBrain will attempt to find an existing email thread that the new
	 * 	 email message should be added to.
	 *
	 * @return int 0 once the message has been passed to the LocalBrainInterface.
	 */
	public int addMailMessage (Hashtable messageTable, Hashtable senderTable, Vector recipientTables, Vector attachmentTables, boolean doAutoAssociate) throws LocalBrainRPCInterfaceException, SixDegreesException {
		// The message table is converted without a copy, so its :long entries are replaced in
		// place. Each cast failure is reported with the position of the parameter involved.
		MailMessage message;
		try {
			message = (MailMessage) fromUnFixedHashtable( messageTable );
		} catch ( ClassCastException cce ) {
			throw new LocalBrainRPCInterfaceException("addMailMessage: MailMessage expected for parameter 1", cce);
		}
		Person sender;
		try {
			// A null or empty sender table yields a null sender.
			sender = null;
			if( senderTable!=null && !senderTable.isEmpty())
				sender = (Person) fromUnFixedHashtable( senderTable );
		} catch ( ClassCastException cce ) {
			throw new LocalBrainRPCInterfaceException("addMailMessage: Person expected for parameter 2", cce);
		}

		Vector recipients;
		try {
			recipients = new Vector();
			// Both vectors must be non-null and hold only tables. An element of another type is
			// reported as a ClassCastException for that parameter.
			Iterator recipientTableIter = recipientTables.iterator();
			while ( recipientTableIter.hasNext() ) {
				recipients.add( (Person) fromUnFixedHashtable( (Hashtable) recipientTableIter.next() ) );
			}
		} catch ( ClassCastException cce ) {
			throw new LocalBrainRPCInterfaceException("addMailMessage: Person Vector expected for parameter 3", cce);
		}
		Vector attachments;
		try {
			attachments = new Vector();
			Iterator attachmentTableIter = attachmentTables.iterator();
			while ( attachmentTableIter.hasNext() ) {
				attachments.add( (FileInstance) fromUnFixedHashtable( (Hashtable) attachmentTableIter.next() ) );
			}
		} catch ( ClassCastException cce ) {
			throw new LocalBrainRPCInterfaceException("addMailMessage: FileInstance Vector expected for parameter 4", cce);
		}
		// The result is always 0, and failures arrive as exceptions. Returning a value instead of
		// void gives execute a non-null success entry.
		int answer = 0;
		mLocalBrain.addMailMessage(message, sender, recipients, attachments, doAutoAssociate);

		return answer;
	}

	/**
	 * addNoun
	 * Adds a noun (via the LocalBrainInterface)
	 * @param Hashtable nounTable A hashtable representation of a noun
	 * @return Hashtable The BaseNoun returned from the LocalBrainInterface which was added. Since the hashtable does not contain all the information that may exist for the noun, this returned value should be read and resynced
	 */
	public Hashtable addNoun(Hashtable nounTable, boolean addOverNounPower) throws LocalBrainRPCInterfaceException, SixDegreesException {
		Hashtable answer;
		// The reply is built from the noun the LocalBrain returns, so it can hold values the
		// client's table lacked.
		BaseNoun nounToAdd =  fromUnFixedHashtable(new Hashtable(nounTable));
		BaseNoun result = mLocalBrain.addNoun(nounToAdd, addOverNounPower);
		answer = toFixedHashtable( result );
		return answer;
	}

	public Hashtable autoCompleteActiveNoun(Hashtable activeNounTable) throws LocalBrainRPCInterfaceException {
		BaseNoun activeNoun;
		try {
			activeNoun = fromUnFixedHashtable(new Hashtable(activeNounTable));
		} catch (NounException ne) {
			throw new LocalBrainRPCInterfaceException( "Couldn't constitute Noun", ne);
		}
		BaseNoun noun;
		try {
			noun = mLocalBrain.autoCompleteActiveNoun(activeNoun);
		} catch (LocalBrainInterfaceException lie) {
			throw new LocalBrainRPCInterfaceException( lie.getMessage(), lie);
		}
		try {
			Hashtable result = toFixedHashtable(noun);
			// The caller's table is emptied, refilled with the completed noun and returned as the
			// same object. It was converted from a copy above, so it can be overwritten here.
			activeNounTable.clear();
			activeNounTable.putAll( result );
			return activeNounTable;
		} catch (NounException ne) {
			throw new LocalBrainRPCInterfaceException( "Couldn't constitute Noun", ne);
		}
	}

	/**
	 * breakLink
	 *
	 * @param Hashtable noun A hashtable representation of a noun
	 * @param Vector nouns A vector of nouns
	 */
	public int breakLink(Hashtable nounTable, Vector linkedNouns) throws LocalBrainRPCInterfaceException, SixDegreesException {
		// All tables are converted before the LocalBrain is called, so a bad entry fails the call
		// before any link is broken. A non-Hashtable element throws an unwrapped
		// ClassCastException, which execute still reports as a fault.
		Vector items = new Vector(linkedNouns.size() );
		BaseNoun noun =  fromUnFixedHashtable(new Hashtable(nounTable));
		Iterator i = linkedNouns.iterator();
		while (i.hasNext()){
			Hashtable nounTab = (Hashtable) i.next();
			BaseNoun newNoun = fromUnFixedHashtable(new Hashtable(nounTab));
			items.add(newNoun);
		}

		mLocalBrain.breakLink(noun, items);
		return 0;
	}


	/**
	 * calculateLikelyNouns
	 * Returns a set of suggested nouns related to a given noun
	 * @param Hashtable noun A hashtable representation of a noun
	 * @return Vector like nouns A vector of nouns
	 */
	public Vector calculateLikelyNouns(Hashtable fileTable, Vector likelyFiles) throws LocalBrainRPCInterfaceException {

		BaseNoun file;
		try {
			file = fromUnFixedHashtable(new Hashtable(fileTable));
		} catch (NounException ne) {
			throw new LocalBrainRPCInterfaceException( "Couldn't constitute Noun", ne);
		}
		Vector likely;
		try {
			likely = mLocalBrain.calculateLikelyNouns(file, new Vector() );
		} catch (LocalBrainInterfaceException lie) {
			throw new LocalBrainRPCInterfaceException( lie.getMessage(), lie);
		}
		try {
			// likelyFiles is the output: it is cleared, filled with fixed tables and returned.
			// Through execute it is a decoded request value, so the client sees the list only in
			// the return value. The LocalBrain is given a fresh empty vector, not this one.
			likelyFiles.clear();
			likelyFiles.ensureCapacity( likely.size() );
			Iterator likelyIter = likely.iterator();
			while ( likelyIter.hasNext() ) {
				BaseNoun likeNoun = (BaseNoun)likelyIter.next();
			 	likelyFiles.add( toFixedHashtable(likeNoun) );
			}
			return likelyFiles;
		} catch (NounException ne) {
			throw new LocalBrainRPCInterfaceException( "Couldn't constitute Noun", ne);
		}

	}

	// shouldn't ever be called
	static Class class$(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * clearActiveNoun
	 * De-selects a given noun
	 * @param Hashtable noun A hashtable representation of a noun
	 */
	public int clearActiveNoun(Hashtable nounTable) throws LocalBrainRPCInterfaceException, SixDegreesException {
		BaseNoun noun;
		try {
			noun = fromUnFixedHashtable( new Hashtable(nounTable) );
		} catch ( NounException ne ) {
			throw new LocalBrainRPCInterfaceException("setActiveNoun: Cannot reconstitute Noun", ne);
		}
		mLocalBrain.clearActiveNoun(noun);
		return 0;
	}

	/**
	 * copyFileLocally
	 * @param Hashtable noun A hashtable representation of a noun
	 * @return Hashtable local noun A hashtable representation of a noun which has been copied locally
	 */
	public Hashtable copyFileLocally(Hashtable fileTable) throws LocalBrainRPCInterfaceException, SixDegreesException {
		BaseNoun file = fromUnFixedHashtable(new Hashtable(fileTable));
		file = mLocalBrain.copyFileLocally(file);
		Hashtable answer = toFixedHashtable(file);

		return answer;
	}

	/**
	 * createGroup
	 * @param Hashtable groupIntoNoun A hashtable representation of a noun which will be the parent of the resulting group
	 * @param Vector itemsToGroup A vector of hashtable representations of a noun which will be added to a newly created group
	 * @return Hashtable group A hashtable representation of a newly created group
	 */
	public Hashtable createGroup(Hashtable parentNounTable, Vector nounsToGroup) throws LocalBrainRPCInterfaceException, SixDegreesException {
		Hashtable answer = null;
			Vector nouns = new Vector(nounsToGroup.size() );
			BaseNoun parentNoun =  fromUnFixedHashtable(new Hashtable(parentNounTable));
			Iterator i = nounsToGroup.iterator();
			while (i.hasNext()){
				Hashtable nounTable = (Hashtable) i.next();
				BaseNoun newNoun = fromUnFixedHashtable(new Hashtable(nounTable));
				nouns.add(newNoun);
			}

		BaseNoun result = mLocalBrain.createGroup(parentNoun, nouns);
		// The caller's parent table is cleared and refilled with the new group's table, so the
		// returned table describes the group, not the parent.
		answer =  toFixedHashtable( result );
		parentNounTable.clear();
		parentNounTable.putAll(answer);

		return parentNounTable;

	}

	/**
	 * createLink
	 * @param Hashtable lefHashtable A hashtable representation of a noun which will be linked to items
	 * @param Vector items A vector of hashtable representations of a noun
	 */
	public int createLink (Hashtable leftTable, Vector rightVector) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
		// Same conversion order as breakLink: every table is converted before createLink runs.
		Vector items = new Vector(rightVector.size() );
		BaseNoun leftNoun =  fromUnFixedHashtable(new Hashtable(leftTable));
		Iterator i = rightVector.iterator();
		while (i.hasNext()){
			Hashtable nounTable = (Hashtable) i.next();
			BaseNoun newNoun = fromUnFixedHashtable(new Hashtable(nounTable));
			items.add(newNoun);
		}
		mLocalBrain.createLink(leftNoun, items);
		return answer;
	}


	/**
	 * createMailInResponseTo
	 * Creates a new mail message as a reply to an existing noun
	 * @param Hashtable replyTo A hashtable representation of a noun
	 */
	public int createMailInResponseTo(Hashtable replyTo) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
		BaseNoun replyToNoun =  fromUnFixedHashtable(new Hashtable(replyTo));
		mLocalBrain.createMailInResponseTo(replyToNoun);
		return answer;
	}

	/**
	 * createMailTo
	 * @param Vector nouns A vector of hashtable representations of a noun
	 */
	public int createMailTo (Vector recipientVector) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
		Vector recipients = new Vector(recipientVector.size() );
		Iterator i = recipientVector.iterator();
		while (i.hasNext()){
			Hashtable nounTable = (Hashtable) i.next();
			BaseNoun newNoun = fromUnFixedHashtable(new Hashtable(nounTable));
			recipients.add(newNoun);
		}
		mLocalBrain.createMailTo(recipients);
			return answer;
	}

	/**
	 * createMailWith
	 * @param Vector nouns A vector of hashtable representations of a noun
	 */
	public int createMailWith (Vector recipientVector) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
		Vector recipients = new Vector(recipientVector.size() );
		Iterator i = recipientVector.iterator();
		while (i.hasNext()){
			Hashtable nounTable = (Hashtable) i.next();
			BaseNoun newNoun = fromUnFixedHashtable(new Hashtable(nounTable));
			recipients.add(newNoun);
		}
		mLocalBrain.createMailWith(recipients);
			return answer;
	}

	/**
	 * createMailWithToken
	 * @param Vector nouns A vector of hashtable representations of a noun
	 */
	public int createMailWithToken (Vector recipientVector) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
		Vector recipients = new Vector(recipientVector.size() );
		Iterator i = recipientVector.iterator();
		while (i.hasNext()){
			Hashtable nounTable = (Hashtable) i.next();
			BaseNoun newNoun = fromUnFixedHashtable(new Hashtable(nounTable));
			recipients.add(newNoun);
		}
		mLocalBrain.createMailWithToken(recipients);
			return answer;
	}

	/**
	 * deleteFiles
	 * @param Vector files
	 * @return Vector deletedFiles A vector of hashtable representations of a noun
	 */
	public Vector deleteFiles(Vector fileTables) throws LocalBrainRPCInterfaceException, SixDegreesException {
		Vector files = new Vector(fileTables.size());
		Iterator i = fileTables.iterator();
		while (i.hasNext())	{
			Hashtable fileTable = (Hashtable) i.next();
			BaseNoun newFile = fromUnFixedHashtable(new Hashtable(fileTable));
			files.add(newFile);
		}

		// The reply lists the nouns the LocalBrain returns, converted back to tables, not the
		// request.
		Vector deletedFiles = mLocalBrain.deleteFiles(files);
		Vector delFileTables = new Vector(deletedFiles.size());

		i = deletedFiles.iterator();
		while (i.hasNext())	{
			BaseNoun aFile = (BaseNoun) i.next();
			Hashtable result = toFixedHashtable(aFile);
			delFileTables.add(result);
		}

		return delFileTables;
	}

	/**
	 * deleteMails
	 * @param Vector files
	 * @return Vector deletedFiles A vector of hashtable representations of a noun
	 */
	public Vector deleteMails(Vector mailTables) throws LocalBrainRPCInterfaceException, SixDegreesException {
		Vector mails = new Vector(mailTables.size());
		Iterator i = mailTables.iterator();
		while (i.hasNext())	{
			Hashtable mailTable = (Hashtable) i.next();
			BaseNoun newMail = fromUnFixedHashtable(new Hashtable(mailTable));
			mails.add(newMail);
		}

		Vector deletedMails = mLocalBrain.deleteMails(mails);
		Vector deletedMailTables = new Vector(deletedMails.size());

		i = deletedMails.iterator();
		while (i.hasNext())	{
			BaseNoun aMessage = (BaseNoun) i.next();
			Hashtable result = toFixedHashtable(aMessage);
			deletedMailTables.add(result);
		}

		return deletedMailTables;
	}

	/**
	 * doesNounExist
	 * @param Hashtable A hashtable representation of a noun
	 */
	public Boolean doesNounExist (Hashtable testNounTable) throws LocalBrainRPCInterfaceException, SixDegreesException {
		BaseNoun nounToFind =  fromUnFixedHashtable(new Hashtable(testNounTable));
			return mLocalBrain.doesNounExist(nounToFind);
	}

	/**
	 * establishRelation
	 * @param Hashtable fileTable1 A hashtable representation of a noun
	 * @param Hashtable fileTable2 A hashtable representation of a noun
	 * @param String the relation name. "Revision" "Rendition"...
	 */
	public int establishRelation (Hashtable fileTable1, Hashtable fileTable2, String relationName) throws LocalBrainRPCInterfaceException {
		FileInstance file1 =null;
		FileInstance file2 =null;

		try {

			// Which tables are converted depends on the relation name. Revision and Rendition
			// convert both tables and SaveSync only the second, leaving file1 null. Any other name
			// reaches syncFileRelation with both files null. The tables are converted without
			// copying, so the caller's :long entries are replaced in place.
			if (relationName.equals("Revision") || relationName.equals("Rendition"))
			{
				file1 =  (FileInstance)fromUnFixedHashtable(fileTable1);
				file2 =  (FileInstance)fromUnFixedHashtable(fileTable2);
			}
			else if (relationName.equals("SaveSync")) {
				file2 =  (FileInstance)fromUnFixedHashtable(fileTable2);
			}

		} catch ( NounException ne ) {
		  throw new LocalBrainRPCInterfaceException("establish relation: Cannot unpickle file noun", ne);
  	} catch ( ClassCastException cce ) {
			throw new LocalBrainRPCInterfaceException("establish relation: FileInstance expected for parameter 1 and 2", cce);
    }

    if (relationName == null) {
      throw new LocalBrainRPCInterfaceException("establish relation: the relation name can not be null", new Exception());
    }
    try {
				mLocalBrain.syncFileRelation(file1, file2, relationName);
				return 0;
		} catch ( Exception e ) {
			throw new LocalBrainRPCInterfaceException("establish relation: failed to sync file relation", e);
		}
  }

	/**
	 * establishRelationship
	 * @param Hashtable nounA A hashtable representation of a noun
	 * @param Hashtable relTable A hashtable representation of a relation
	 * @param Hashtable nounB A hashtable representation of a noun
	 */
	public int establishRelationship(Hashtable nounTableA, Hashtable relTable, Hashtable nounTableB) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
		// The relation is built before the nouns, so an unknown relation type fails before either
		// noun table is converted.
		BaseRelation relation = hashToRelation(relTable);
		BaseNoun nounA =  fromUnFixedHashtable( new Hashtable(nounTableA) );
		BaseNoun nounB =  fromUnFixedHashtable( new Hashtable(nounTableB) );
		mLocalBrain.establishRelationship(nounA, relation, nounB);
		return answer;
	}

	/**
	 * establishRelationships
	 * @param Hashtable nounA A hashtable representation of a noun
	 * @param Hashtable relTable A hashtable representation of a relation
	 * @param Vector nounBVector A vector of hashtable representations of a noun
	 */
	public int establishRelationships(Hashtable nounTableA, Hashtable relTable, Vector nounTableBVector) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
		BaseRelation relation = hashToRelation(relTable);
		Vector items = new Vector(nounTableBVector.size() );
		BaseNoun nounA =  fromUnFixedHashtable(new Hashtable(nounTableA));
		Iterator i = nounTableBVector.iterator();
		while (i.hasNext()){
			Hashtable nounTableB = (Hashtable) i.next();
			BaseNoun nounB = fromUnFixedHashtable(new Hashtable(nounTableB));
			items.add(nounB);
		}
		mLocalBrain.establishRelationships(nounA, relation, items);
		return answer;
	}


	/**
	 * Takes an exception and all of its attached goodies
	 * and returns it in a hashtable...
	 * [package] - [id] - [defaultString] - [severity] - [parameterList]
	 * and then iterate throug the source exceptions until null
	 *
	 */
	private Hashtable exceptionToTable( Exception thrownException ) {
		// Builds the fault table recursively. Each cause becomes a nested table under
		// previous_error, so the nesting depth equals the length of the cause chain. Severity
		// defaults to error for exceptions outside SixDegreesException.
		String packageName = null;
		String id = null;
		String defaultString = null;
		int severity = SixDegreesException.kSeverity_Error; // default to error
		Hashtable parameterList = null;

		Hashtable exceptionTable = new Hashtable();
		if( thrownException instanceof SixDegreesException ) {
			SixDegreesException sde = (SixDegreesException)thrownException;
			packageName = sde.getPackage();
			id = sde.getID();
			defaultString = sde.getDefaultString();
			severity = sde.getSeverity();
			parameterList = sde.getParamList();
		} else {
			Class exceptionClass = thrownException.getClass();
			packageName = exceptionClass.getPackage().getName();
			// The id is the simple class name. For java.io.IOException the package "java.io" has 7
			// characters, so substring(8) gives "IOException". Classes in the default package have
			// an empty package name and keep the whole name.
			if( packageName.length() > 0 ) {
				id = exceptionClass.getName().substring( packageName.length() + 1);
			} else {
				id = exceptionClass.getName();
			}
			defaultString = thrownException.getMessage();
			severity = SixDegreesException.kSeverity_Error;
		}
		if( parameterList == null ) {
			parameterList = new Hashtable();
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );
		thrownException.printStackTrace( pw );
		pw.flush();
		// The stack trace travels as an entry of the parameter list, not as a key of its own.
		parameterList.put( kFault_Parameter_StackTrace, sw.toString() );
		exceptionTable.put( kFault_PackageKey, packageName );
		exceptionTable.put( kFault_IDKey, id );
		exceptionTable.put( kFault_SeverityKey, new Integer( severity ) );
		exceptionTable.put( kFault_DefaultStringKey, defaultString );
		exceptionTable.put( kFault_ParameterListKey, parameterList );

		if( thrownException instanceof SixDegreesException ) {
			SixDegreesException sde = (SixDegreesException)thrownException;
			// For an EventException every non-null sub-exception is written under the same
			// previous_error key, so the table ends up holding only the last one. Its source
			// exception is not followed.
			if( thrownException instanceof EventException ) {
	  		EventException eventException = (EventException)thrownException;
				Iterator eventExceptions = eventException.getEventExceptions();
				while( eventExceptions.hasNext() ) {
					SixDegreesException sdesub = (SixDegreesException)eventExceptions.next();
					if( sdesub != null ) {
						exceptionTable.put( kFault_PreviousErrorKey, exceptionToTable( sdesub ) );
					}
				}
			} else {
				if( sde.getSourceException() != null ) {
					exceptionTable.put( kFault_PreviousErrorKey, exceptionToTable( sde.getSourceException() ) );
				}
			}
		}
		return exceptionTable;
	}


	/*========================================================================
	 *                      execute
	 *------------------------------------------------------------------------
	 * Stick the results of the provided methodName in either the success
	 * or fault entry in the hashtable. It is assumed that the *only* entry
	 * in the hashtable in the return will be either a fault or a success.
	 * exceptionToTable creates an appropriate hashtable
	 * from the exception.
	 *========================================================================
	 */
	public Object execute( String methodName, Vector params ) throws Exception {

        // Parameter types are rebuilt from the decoded values because getMethod matches declared
        // types exactly. Integer, Double and Boolean map to their primitives, so
        // setAgentProperty("a", "b", 5) finds the int overload; a wrapper class would match
        // nothing. Every other value uses its runtime class, so a client-callable method must
        // declare Hashtable, Vector, String or Date exactly, not a supertype.
        Class [] paramTypes = null;
				Object [] paramValues = null;

				/* Make a vector of class types from the
				 * vector of objects
				 */
				Class thisClass = this.getClass();
				if( params != null ) {
					paramTypes = new Class[ params.size() ];
					paramValues = new Object[ params.size() ];
					for (int i=0 ; i < params.size() ; i++) {
						paramValues[i] = params.elementAt( i );
	    			if( paramValues[i] instanceof Integer ) {
		    			paramTypes[i] = int.class;
		    		} else if ( paramValues[i] instanceof Double ) {
							paramTypes[i] = double.class;
						} else if ( paramValues[i] instanceof Boolean ) {
							paramTypes[i] = boolean.class;
		    		} else {
							paramTypes[i] = paramValues[i].getClass();
		    		}
					}
				}

				/* Look up the public method matching the
				 * name and the parameter types.
				 */
        Method methodToInvoke = null;
				try {
          methodToInvoke = thisClass.getMethod( methodName, paramTypes );
				} catch (NoSuchMethodException e) {
					throw e;
        } catch (SecurityException e) {
            throw e;
        }
        // Rejects names such as wait, notify or getClass that resolve to java.lang.Object, so only
        // methods of this class can be reached by name.
        if (methodToInvoke.getDeclaringClass() == Class.forName("java.lang.Object"))
            throw new XmlRpcException(0, "Invoker can't call methods defined in java.lang.Object");

				/* invoke the method on the return
				 * trap any exceptions
				 */
				Object returnedResult = null;
				Exception returnedFault = null;
				try {
					returnedResult = methodToInvoke.invoke( this, paramValues );
				} catch (IllegalAccessException e) {
					throw e;
				} catch (IllegalArgumentException e) {
					throw e;
				} catch (InvocationTargetException e) {
					Throwable t = e.getTargetException();
					if (t instanceof Exception)
						returnedFault = (Exception)t;
					else
						throw new Exception( t.toString() );
				}

				/* Add the result or fault to the hashtable
				 * to be appropriately returned
				 */
				Hashtable returnedTable = new Hashtable();
				// The reply holds a success entry or a fault entry, never both, since invoke
				// either returns or throws. A method returning null gives an empty table, which is
				// why the client methods return 0 or true instead of void.
				if( returnedResult != null ) {
					returnedTable.put( kSuccessKey, returnedResult );
				}
				if( returnedFault != null ) {
    			// The program's own exceptions are logged as warnings, anything else as errors.
    			if( returnedFault instanceof SixDegreesException ) {
						((SixDegreesException)returnedFault).logWarning(" Exception returned while invoking method " );
					} else {
						SixDegreesException.mLog.error(" Error returned while invoking method ", returnedFault );
					}
    			returnedTable.put( kFaultKey, exceptionToTable( returnedFault ) );
    		}

				/* return the appropriate hashtable
				 */
				return returnedTable;
    }


	/**
	 * findNoun
	 * @param Hashtable A hashtable representation of a noun
	 * @return This method attempts to discover an existing noun and returns it if found. If one was not found, the noun is added to the LocalBrain and returned (via the LBI)
	 */
	public Hashtable findNoun (Hashtable testNounTable) throws LocalBrainRPCInterfaceException, SixDegreesException {
		BaseNoun nounToFind;
		try {
			nounToFind = fromUnFixedHashtable(new Hashtable(testNounTable));
		} catch (NounException ne) {
			throw new LocalBrainRPCInterfaceException( "Couldn't constitute Noun", ne);
		}
			BaseNoun foundNoun = mLocalBrain.findNoun(nounToFind);
			// A noun that is not found is added with addOverNounPower false, so this call can
			// create a noun.
			if (foundNoun == null) foundNoun = mLocalBrain.addNoun(nounToFind, false);
			try {
				return toFixedHashtable( foundNoun );
			} catch ( NounException ne ) {
				throw new LocalBrainRPCInterfaceException( "Failed to serialize noun", ne);
			}
	}

	/**
	 * findNouns
	 * @param Hashtable A hashtable representation of a noun
	 * @return Vector nouns A vector of hashtable representations of a noun
	 */
	public Vector findNouns(Hashtable nounTemplateTable) throws LocalBrainRPCInterfaceException, SixDegreesException {
	BaseNoun template;
	try {
		template = fromUnFixedHashtable(new Hashtable(nounTemplateTable));
	} catch (NounException ne) {
		throw new LocalBrainRPCInterfaceException( "Couldn't constitute Noun", ne);
	}
	Vector foundNouns = mLocalBrain.findNouns(template);
	Vector foundNounTables = new Vector( foundNouns.size() );
	try {
		Iterator foundNounIter = foundNouns.iterator();
		while ( foundNounIter.hasNext() ) {
	    BaseNoun foundNoun = (BaseNoun)foundNounIter.next();
	    foundNounTables.add( toFixedHashtable(foundNoun) );
		}

		return foundNounTables;
	} catch (NounException ne) {
		throw new LocalBrainRPCInterfaceException( "Couldn't constitute Noun", ne);
	}
	}

	/**
	 * @param incomingHash Hashtable that comes from the executable
	 *
	 * XML_RPC cannot receive long integers. As a result, we have to take the incoming hashTable
	 * that may have a :long suffix and make them appropriate data types. A Long is an example of an acceptable datatype
	 */
	private void fixIncomingHash(Hashtable incomingHash) throws ClassNotFoundException {
		// Restores values the client sent as strings: {"size:long" -> "1234"} becomes {"size" ->
		// Long 1234}. Matching entries are collected and removed through the iterator first, and
		// the new keys are put in a second pass, because putting during the walk would make the
		// fail-fast iterator throw ConcurrentModificationException. Only top-level entries are
		// restored. Nested tables and vectors are left as they are. The table is changed in place.
		ArrayList longArray = new ArrayList();
		Iterator mapIter = incomingHash.entrySet().iterator();
		while (mapIter.hasNext()) {
			Map.Entry element = (Map.Entry)mapIter.next();
			String key = element.getKey().toString();
			if ( key.endsWith(longIndicator) && NounFactory.isKindOf(element.getValue(), "java.lang.String") ) {
				longArray.add(element);
				mapIter.remove();
			}
		}

		ListIterator longIter = longArray.listIterator();
		while (longIter.hasNext()) {
			Map.Entry element = (Map.Entry)longIter.next();
			String key = element.getKey().toString();
			// Drops the 5-character suffix, so "size:long" becomes "size".
			String longKey = key.substring(0, key.length() - longIndicator.length());
			try {
				Long newLong = new Long(element.getValue().toString());
				incomingHash.put(longKey, newLong);
			} catch ( java.lang.NumberFormatException nf ) {
				incomingHash.put(longKey, new Long(0));
			}
		}
	}

	/**
	 * @param nounProperty Hashtable Property that may need to be fixed
		 *
		 * XML_RPC cannot receive long integers. As a result, we have to take the incoming vector or hashTable
		 * that may have a :long suffix and make them appropriate data types. A Long is an example of an acceptable datatype
		 */
	private Object fixIncomingProperty(Object nounProperty) {
		// Reverses fixOutgoingProperty: a table whose first entry has a ":long" key and a String
		// value, such as {":long" -> "42"}, becomes Long 42. Any other value, including a String
		// or a Date, is returned unchanged. Only one entry is examined, and Hashtable iteration
		// order is unspecified, so the table is expected to hold just that entry. Unlike
		// fixIncomingHash, a malformed number throws NumberFormatException here.
		if (nounProperty == null || !(nounProperty instanceof Hashtable))
			return nounProperty;

		Iterator mapIter = ((Hashtable) nounProperty).entrySet().iterator();
		if (mapIter.hasNext()) {
			Map.Entry element = (Map.Entry)mapIter.next();
			String key = element.getKey().toString();
			if (key.endsWith(longIndicator) && element.getValue() instanceof String) {
				return new Long((String) element.getValue());
			}
		}
		return nounProperty;
	}


	/**
	 * @param outgoingHash A Hashtable to be sent back to a client
	 *
	 * XML_RPC cannot send long integers. As a result, we have to take all Longs and change them to a suffix of :long .
	 * This allows a client to reverse this mapping
	 */
	private void fixOutgoingHash(Hashtable outgoingHash) throws ClassNotFoundException {
		// Converts every Long value for sending: {"size" -> Long 1234} becomes {"size:long" ->
		// "1234"}. Nested tables and vectors are processed recursively and in place. Longs are
		// removed during the walk and re-added afterwards, for the same iterator reason as in
		// fixIncomingHash.
		ArrayList longArray = new ArrayList();
		Iterator mapIter = outgoingHash.entrySet().iterator();
		while (mapIter.hasNext()) {
			Map.Entry element = (Map.Entry)mapIter.next();
			Object value = element.getValue();
			if ( NounFactory.isKindOf (value , "java.lang.Long") ) {
				longArray.add(element);
				mapIter.remove();
			} else if ( NounFactory.isKindOf( value, "java.util.Hashtable") ) {
		    fixOutgoingHash( (Hashtable) value );
			} else if ( NounFactory.isKindOf( value, "java.util.Vector") ) {
		    fixOutgoingVector( (Vector) value );
			}
		}
		ListIterator longIter = longArray.listIterator();
		while (longIter.hasNext()) {
			Map.Entry element = (Map.Entry)longIter.next();
			outgoingHash.put(element.getKey().toString() + longIndicator, element.getValue().toString());
		}
	}

	/**
	 * @param nounProperty Object Property that may need to be made XML-RPC friendly
	 *
	 * XML_RPC cannot send long integers. As a result, we have to take all Longs and change them to a suffix of :long .
	 * This allows a client to reverse this mapping
	 */
	private Object fixOutgoingProperty(Object nounProperty) {
		// XML-RPC has no null, so a missing property is sent as an empty Vector. A Long is wrapped
		// as {":long" -> "42"} for the client to unwrap. Other values, tables and vectors
		// included, are returned without their contents being fixed.
		if (nounProperty == null)
			return new Vector();
		else if (nounProperty instanceof Long) {
			Hashtable property = new Hashtable();
			property.put(longIndicator, ((Long)nounProperty).toString());
			return property;
		}

		return nounProperty;
	}

	/**
	 * @param outgoingVector A Vector to be sent back to a client
	 *
	 * XML_RPC cannot send long integers. As a result, we have to take all Longs and change them to a suffix of :long .
	 * This allows a client to reverse this mapping
	 */
	private void fixOutgoingVector(Vector outgoingVector) throws ClassNotFoundException {
		// Only tables and vectors inside the vector are rewritten. A Long held directly as a
		// vector element has no key to suffix and is sent unchanged.
		Iterator vectorIter = outgoingVector.iterator();
		while (vectorIter.hasNext()) {
			Object element = vectorIter.next();
			if ( NounFactory.isKindOf( element,"java.util.Hashtable" ) ) {
				fixOutgoingHash( (Hashtable)element );
			} else if ( NounFactory.isKindOf( element,"java.util.Vector" ) ) {
				fixOutgoingVector( (Vector)element );
			}
		}
	}

	/**
	 * Private helper method that restores the :long entries of an incoming
	 * table and builds a noun from it.
	 */
	private BaseNoun fromUnFixedHashtable( Hashtable hashTable ) throws LocalBrainRPCInterfaceException, NounException {
		// Rewrites the given table in place before building the noun, which is why most callers
		// pass a copy. The copy is shallow, but fixIncomingHash only touches top-level entries, so
		// nested values stay unchanged. Callers that pass the table itself see its :long entries
		// replaced.
		try {
			fixIncomingHash(hashTable);
		} catch ( java.lang.ClassNotFoundException cnf ) {
			throw new LocalBrainRPCInterfaceException(cnf.getMessage(), cnf);
		}
		return NounFactory.fromHashtable(hashTable);
	}


	/**
	 * getAgentProperty
	 * Retrieves a property of a given agent and returns it. Note that this property can be one of:
	 * Boolean, Integer, String, Double, Vector, Date
	 */
	public Object getAgentProperty(String agentName, String propertyName) throws LocalBrainRPCInterfaceException, SixDegreesException {
		// A null property is sent as an empty Vector, and a Long as a one-entry ":long" table.
		return fixOutgoingProperty(mLocalBrain.getAgentProperty(agentName, propertyName));
	}

	/**
	 * getEmailAgents
	 * @return Vector A vector of strings which are email agent names
	 */
	public Vector getEmailAgents() throws LocalBrainRPCInterfaceException, SixDegreesException {
		return mLocalBrain.getEmailAgents();
	}

		/**
		 * getEmailFoldersForMove
		 *
		 * @param Vector nounTables A vector of hashtable representations of a noun
		 * @return Vector container nouns A vector of hashtable representations of a noun
		 */
	public Vector getEmailFoldersForMove( Vector nounTables, Vector containerNounTables ) throws LocalBrainRPCInterfaceException {
		Vector nouns = new Vector( nounTables.size() );
		try {
			Iterator nounIter = nounTables.iterator();
			while ( nounIter.hasNext() ) {
				nouns.add( fromUnFixedHashtable(new Hashtable( (Hashtable)nounIter.next() )) );
			}
		} catch (NounException ne) {
			throw new LocalBrainRPCInterfaceException( "Couldn't constitute Noun", ne);
		}
		Vector containerNouns = new Vector();
		try {
			mLocalBrain.getEmailFoldersForMove(nouns, containerNouns);
		} catch (LocalBrainInterfaceException lie) {
			throw new LocalBrainRPCInterfaceException( lie.getMessage(), lie);
		}
		try {
			// containerNounTables is cleared and filled as the output, and is also the return
			// value the client receives.
			containerNounTables.clear();
			containerNounTables.ensureCapacity( containerNouns.size() );
			Iterator containerNounIter = containerNouns.iterator();
			while ( containerNounIter.hasNext() ) {
				containerNounTables.add( toFixedHashtable( (BaseNoun)containerNounIter.next() ) );
			}
			return containerNounTables;
		} catch (NounException ne) {
			throw new LocalBrainRPCInterfaceException( "Couldn't constitute Noun", ne);
		}


	}

		/**
		 * getEmailFoldersForTroll
		 *
		 * @return Vector container nouns A vector of hashtable representations of a noun
		 */

	public Vector getEmailFoldersForTroll(Vector containerNounTables) throws LocalBrainRPCInterfaceException {
		// The LocalBrain receives a fresh empty vector. The caller's vector is used only for the
		// output below.
		Vector nouns = new Vector();

		Vector containerNouns;
		try {
			containerNouns = mLocalBrain.getEmailFoldersForTroll(nouns);
		} catch (LocalBrainInterfaceException lie) {
			throw new LocalBrainRPCInterfaceException( lie.getMessage(), lie);
		}
		try {
			containerNounTables.clear();
			containerNounTables.ensureCapacity( containerNouns.size() );
			Iterator containerNounIter = containerNouns.iterator();
			while ( containerNounIter.hasNext() ) {
				containerNounTables.add( toFixedHashtable( (BaseNoun)containerNounIter.next() ) );
			}
			return containerNounTables;
		} catch (NounException ne) {
			throw new LocalBrainRPCInterfaceException( "Couldn't constitute Noun", ne);
		}

		}



	/**
	 * getFilesystemAgents
	 * Returns a vector of strings that contain the names of the installed FilesystemAgents
	 */
	public Vector getFilesystemAgents() throws LocalBrainRPCInterfaceException, SixDegreesException {
		return mLocalBrain.getFilesystemAgents();
	}

	/**
	 * getFullLegendData
	 * Returns a hashtable whose keys are Legend items and whose values are
	 * vectors of nouns.
	 */
	public Hashtable getFullLegendData() throws LocalBrainRPCInterfaceException, SixDegreesException {
		// The LocalBrain's result is cast to Hashtable and converted in place, nested vectors of
		// nouns included. A result of any other type fails with ClassCastException.
		Object result = mLocalBrain.getFullLegendData();
		try {
			fixOutgoingHash( (Hashtable)result );
			return (Hashtable)result;
		} catch ( ClassNotFoundException cnf ) {
			throw new LocalBrainRPCInterfaceException( cnf.getMessage(), cnf);
		}
	}

	/**
	 * getFullNoun
	 * @param Hashtable noun A hashtable representation of a noun
	 * @return Hashtable A hashtable representation of a noun
	 */
	public Hashtable getFullNoun (Hashtable nounTable) throws LocalBrainRPCInterfaceException, SixDegreesException {
		BaseNoun nounToGet;
		try {
			nounToGet = fromUnFixedHashtable(new Hashtable(nounTable));
		} catch (NounException ne) {
			ne.logException( "Error getting full noun" );
			throw new LocalBrainRPCInterfaceException( "Couldn't constitute Noun", ne);
		}
		try {
			BaseNoun foundNoun = mLocalBrain.getFullNoun(nounToGet);
			try {
				return toFixedHashtable( foundNoun );
			} catch ( NounException ne ) {
				ne.logException( "Error getting full noun" );
				throw new LocalBrainRPCInterfaceException( "Failed to serialize noun", ne);
			}
		} catch (LocalBrainInterfaceException ne) {
			ne.logException("Error getting full noun");
			throw new LocalBrainRPCInterfaceException( ne.getMessage(), ne);
		}
	}

	/**
	 * getLocalBrainRPCInterfaceSingleton
	 * Gets the RPC Bridge
	 */
	public static LocalBrainRPCInterface getLocalBrainRPCInterfaceSingleton() throws LocalBrainRPCInterfaceException {
		// The constructor stores itself in mSingleton, so the value of the new expression is not
		// needed.
		if ( mSingleton == null ) {
	            new LocalBrainRPCInterface();
		}
		return mSingleton;
	}

	/**
	 * getMoreLegendData
	 * Returns further legend data for the named legend
	 */
	public Hashtable getMoreLegendData(String legendName) throws LocalBrainRPCInterfaceException, SixDegreesException {
		// The returned table is converted in place, nested values included.
		Hashtable result = mLocalBrain.getMoreLegendData(legendName);
		try {
			fixOutgoingHash( result );
			return result;
		} catch ( ClassNotFoundException cnf ) {
			throw new LocalBrainRPCInterfaceException( cnf.getMessage(), cnf);
		}
	}

	/**
	 * getNoun
	 * @param Hashtable noun A hashtable representation of a noun
	 * @return Hashtable A hashtable representation of a noun. Note that the hashtable does not contain the same information as the actual noun because it does not query all agents for more information (nor various property hash tables)
	 */
	public Hashtable getNoun (Hashtable nounTable) throws LocalBrainRPCInterfaceException, SixDegreesException {
		BaseNoun nounToGet;
		try {
			nounToGet = fromUnFixedHashtable(new Hashtable(nounTable));
		} catch (NounException ne) {
			throw new LocalBrainRPCInterfaceException( "Couldn't constitute Noun", ne);
		}
		BaseNoun foundNoun = mLocalBrain.getNoun(nounToGet);
		try {
			return toFixedHashtable( foundNoun );
		} catch ( NounException ne ) {
			throw new LocalBrainRPCInterfaceException( "Failed to serialize noun", ne);
		}
	}

	/**
	 * getNounProperty
	 * @param Hashtable A hashtable representation of a noun
	 * @return Object the property value, made XML-RPC friendly
	 */
	public Object getNounProperty(Hashtable nounTable, String propertyName) throws LocalBrainRPCInterfaceException, SixDegreesException {
		BaseNoun noun;
		try {
			noun = fromUnFixedHashtable(new Hashtable(nounTable));
		} catch (NounException ne) {
			throw new LocalBrainRPCInterfaceException( "Couldn't constitute Noun", ne);
		}
	  // Same outgoing conversion as getAgentProperty: null becomes an empty Vector, and a Long
	  // becomes a ":long" table.
	  return fixOutgoingProperty(mLocalBrain.getNounProperty(noun, propertyName));
	}


	/**
	 * getPersistentAgentProperty
	 * Retrieves a property of a given agent and returns it. Note that this property can be one of:
	 * Boolean, Integer, String, Double, Vector, Date
	 */
	public Object getPersistentAgentProperty(String agentName, String propertyName) throws LocalBrainRPCInterfaceException, SixDegreesException {
		return fixOutgoingProperty( (mLocalBrain.getPersistentAgentProperty(agentName, propertyName)) );
	}

			/*
			* getPlugins
			*
			* Returns the registered plugins as hashtable representations of nouns.
			*/
	public Vector getPlugins() throws LocalBrainRPCInterfaceException, SixDegreesException {
		Vector pluginNounTables = new Vector();
		Vector pluginNouns = mLocalBrain.getPlugins();
		try {
			pluginNounTables.ensureCapacity( pluginNouns.size() );
			Iterator pluginNounIter = pluginNouns.iterator();
			while ( pluginNounIter.hasNext() ) {
						pluginNounTables.add( toFixedHashtable((BaseNoun)pluginNounIter.next()) );
					}
			return pluginNounTables;
		} catch (NounException ne) {
			ne.logException(" could not constitute noun " );
			throw new LocalBrainRPCInterfaceException( "Couldn't constitute Noun", ne);
		}
	}

	/**
	 * getRecentNouns
	 * Returns a vector which is a vector of nouns that were recently
	 * accessed by the user.
	 */
	public Vector getRecentNouns( Vector nounTables ) 	throws 	LocalBrainRPCInterfaceException,
																										SixDegreesException {
		Vector recentNouns = mLocalBrain.getRecentNouns(new Vector());
		// The caller's vector is cleared and reused for the output. The LocalBrain receives a
		// fresh empty vector.
		nounTables.clear();
		nounTables.ensureCapacity( recentNouns.size() );
		Iterator itr = recentNouns.iterator();
		while ( itr.hasNext() ) {
			nounTables.add( toFixedHashtable( (BaseNoun)itr.next() ) );
		}
		return nounTables;
	}

	/**
	 * getSerialNumber
	 * @return String The serial number for the user's instance of the LocalBrain
	 */
	public String getSerialNumber() throws LocalBrainRPCInterfaceException, SixDegreesException {
			return mLocalBrain.getSerialNumber();

	}

	/**
	 * getStatus
	 * Returns information about the current signals that the LocalBrain is tracking
	 * @return A vector of hashtables representing the signals that are currently being tracked
	 */
	public Vector getStatus() throws LocalBrainRPCInterfaceException, SixDegreesException {
		Vector signalTables = null;
		Vector signals = mLocalBrain.getStatus();
		signalTables = new Vector();
		try {

			signalTables.ensureCapacity( signals.size() );
			Iterator signalIter = signals.iterator();
			while ( signalIter.hasNext() ) {
		    Hashtable signal = (Hashtable)signalIter.next();
		    Hashtable signalTable;
		    // The copy is made while holding the signal's lock, which the agent also updates. The
		    // copy is shallow: nested tables and vectors are still the live ones, and
		    // fixOutgoingHash rewrites them in place.
		    synchronized ( signal ) { signalTable = new Hashtable( signal ); } // the agent updates it meanwhile
	   		fixOutgoingHash( signalTable );
		    signalTables.add( signalTable );
			}
			return signalTables;
		} catch ( ClassNotFoundException cnf ) {
			throw new LocalBrainRPCInterfaceException( cnf.getMessage(), cnf);
		}
	}


	/**
	 * Builds a relation instance from the "type" entry of its table
	 */
	private BaseRelation hashToRelation(Hashtable relTable) throws LocalBrainRPCInterfaceException {
		// Only the "type" entry is read, and only to choose the class. The instance comes from its
		// no-argument constructor, so other entries have no effect. A qualified name is tried as
		// given, otherwise the relations package is prefixed: "Foo" becomes
		// "com.obnetia.sixdegrees.relations.Foo". Any failure, including a missing type or a class
		// that is not a BaseRelation, is wrapped as a LocalBrainRPCInterfaceException.
		try {
			Hashtable relHt = new Hashtable(relTable);
			fixIncomingHash(relHt);
			String s = (String)relHt.get("type");
			Class relClass;
			try {    // this might be enough for classes which are defined in packages
				relClass = Class.forName(s);
			} catch ( java.lang.ClassNotFoundException cnf ) { // this might be enough for classes which are not defined in packages
				relClass = Class.forName("com.obnetia.sixdegrees.relations." + s);
			}
			return (BaseRelation)relClass.newInstance();
		} catch (Exception e) {
			throw new LocalBrainRPCInterfaceException( "Couldn't construct relationship", e );
		}

	}

	/**
	 * modifyNoun
	 *
	 */
	public int modifyNoun (String nounGUID, Hashtable nounTable) throws LocalBrainRPCInterfaceException, SixDegreesException {
		// The GUID travels separately from the noun table, which is converted from a copy.
		BaseNoun nounToUpdate = fromUnFixedHashtable(new Hashtable(nounTable));
			mLocalBrain.modifyNoun(nounGUID, nounToUpdate);
			return 0;
	}

	/**
	 * moveFilesToFolder
	 * @param Vector nouns A vector of hashtable representations of a noun
	 * @param Hashtable folder A hashtable representation of a Folder
	 * @return Vector A vector of hashtable representations of a noun
	 */
	public Vector moveFilesToFolder(Vector fileTables, Hashtable targetFolderTable) throws LocalBrainRPCInterfaceException, SixDegreesException {
		Vector files = new Vector( fileTables.size() );
		BaseNoun targetFolder = fromUnFixedHashtable(new Hashtable(targetFolderTable));
		Iterator i = fileTables.iterator();
		while ( i.hasNext() ) {
			BaseNoun nounToAdd = fromUnFixedHashtable(new Hashtable((Hashtable) i.next()));
			files.add(nounToAdd);
		}
	Vector movedFiles = mLocalBrain.moveFilesToFolder(files, targetFolder);
	Vector movedFileTables = new Vector(movedFiles.size());
	i = movedFiles.iterator();
	while ( i.hasNext() ) {
			BaseNoun result = (BaseNoun) i.next();
		Hashtable answer = toFixedHashtable(result);
			movedFileTables.add(answer);
		}

		return movedFileTables;
	}

	/**
	 * moveFilesToFolders
	 * @param Vector nouns A vector of hashtable representations of a noun
	 * @param Vector folder A vector of hashtable representations of a Folder
	 * @return Vector A vector of hashtable representations of a noun
	 */
	public Vector moveFilesToFolders(Vector fileTables, Vector folderTables) throws LocalBrainRPCInterfaceException, SixDegreesException {
		Vector folders = new Vector( folderTables.size() );
		Vector files = new Vector( fileTables.size() );
		Iterator i = folderTables.iterator();
		while ( i.hasNext() ) {
			// Folders are converted before files, so a bad folder table fails before any file
			// table is read.
			BaseNoun folderToAdd =  fromUnFixedHashtable(new Hashtable((Hashtable) i.next()));
			folders.add(folderToAdd);
		}

		i = fileTables.iterator();
		while ( i.hasNext() ) {
			BaseNoun nounToAdd =  fromUnFixedHashtable(new Hashtable((Hashtable) i.next()));
			files.add(nounToAdd);
		}

		Vector movedFiles = mLocalBrain.moveFilesToFolders(files,folders);
		Vector movedFileTables = new Vector(movedFiles.size());
		i = movedFiles.iterator();
		while ( i.hasNext() ) {
			BaseNoun result = (BaseNoun) i.next();
			Hashtable answer = toFixedHashtable(result);
			movedFileTables.add(answer);
		}

		return movedFileTables;
	}

		/**
		 * moveMailToMailFolder
		 * Moves one or a set of mail messages into a target folder
		 * @param mailMessages A set of messages to move into the container.  This
		 *        hashtable should be a set of MailMessage hashtables as used in the RPCInterface.
		 * @param containerNoun The the destination that the message or set of messages should be moved to.
		 * 		  This noun should be a hashtable of a Container as used by the RPCInterface.
		 * @return mailMessages the set of mail messages moved to the container.
		 */
		public Vector moveMailToMailFolder(Vector mailTables, Hashtable containerTable) throws LocalBrainRPCInterfaceException, SixDegreesException {
			Vector mailMessages = new Vector( mailTables.size() );
			// The container is converted before the messages, so a bad container fails before any
			// message table is read.
			BaseNoun containerNoun = fromUnFixedHashtable(new Hashtable(containerTable));

			Iterator i = mailTables.iterator();
			while ( i.hasNext() ) {
				Hashtable mailTable = (Hashtable) i.next();
				BaseNoun newMail = fromUnFixedHashtable(new Hashtable(mailTable));
				mailMessages.add(newMail);
			}

			Vector movedMailMessages = mLocalBrain.moveMailToMailFolder(mailMessages,containerNoun);
			Vector movedMailMessagesTables = new Vector(movedMailMessages.size());
			i = movedMailMessages.iterator();
			while ( i.hasNext() ) {
				BaseNoun aMessage = (BaseNoun) i.next();
				Hashtable result = toFixedHashtable(aMessage);
				movedMailMessagesTables.add(result);
			}

			return movedMailMessagesTables;
		}
		/**
		 * moveMailToMailFolders
		 * @param Vector nouns A vector of hashtable representations of a noun
		 * @param Vector container A vector of hashtable representations of a Container
		 * @return Vector A vector of hashtable representations of a noun
		 */
		public Vector moveMailToMailFolders(Vector mailTables, Vector containerTables) throws LocalBrainRPCInterfaceException, SixDegreesException {
			Vector containers = new Vector( containerTables.size() );
			Vector mailMessages = new Vector( mailTables.size());
			Iterator i = containerTables.iterator();
			while ( i.hasNext() ) {
				BaseNoun containerToAdd =  fromUnFixedHashtable(new Hashtable((Hashtable) i.next()));
				containers.add(containerToAdd);
			}

			i = mailTables.iterator();
			while ( i.hasNext() ) {
				BaseNoun nounToAdd =  fromUnFixedHashtable(new Hashtable((Hashtable) i.next()));
				mailMessages.add(nounToAdd);
			}

			Vector movedMailMessages = mLocalBrain.moveMailToMailFolders(mailMessages,containers);
			Vector movedMailMessagesTables = new Vector(movedMailMessages.size());
			i = movedMailMessages.iterator();
			while ( i.hasNext() ) {
				BaseNoun result = (BaseNoun) i.next();
				Hashtable answer = toFixedHashtable(result);
				movedMailMessagesTables.add(answer);
			}

			return movedMailMessagesTables;
		}

	/**
	 * moveNounToTrash
	 * @param Hashtable noun A hashtable representation of a noun
	 * @return int success code
	 */
	public int moveNounToTrash(Hashtable nounTable) throws LocalBrainRPCInterfaceException, SixDegreesException {
	int answer = 0;
	BaseNoun nounToMove;
	try {
		nounToMove = fromUnFixedHashtable(new Hashtable(nounTable));
	} catch ( NounException ne ) {
		ne.logException(" could not constitute noun " );
		throw new LocalBrainRPCInterfaceException("Couldn't constitute Noun", ne);
	}
		mLocalBrain.moveNounToTrash(nounToMove);
		return answer;
	}

	/**
	 * openNoun
	 * Active display of a Noun
	 * @param Hashtable noun A hashtable representation of a noun
	 * @return int success code
	 */
	public int openNoun(Hashtable nounTable) throws LocalBrainRPCInterfaceException, SixDegreesException {
		BaseNoun nounToOpen;
		try {
			nounToOpen = fromUnFixedHashtable(new Hashtable(nounTable));
		} catch (NounException ne) {
			throw new LocalBrainRPCInterfaceException( "Couldn't constitute Noun", ne);
		}
		mLocalBrain.openNoun(nounToOpen);
			return	0;
	}

	/**
	 * registerPlugin
	 * Used to install a plugin into the LocalBrain. The LocalBrain will be responsible
	 * for responding to this command withe the appropriate files so that the plugin
	 * can process the entire set of files/emails/etc.
	 * @param Hashtable plugin A hashtable representation of a plugin
	 * @return String Success code (could be important as it is appended to a return message) or info about the plugin
	 */
	public String registerPlugin(Hashtable pluginTable) throws LocalBrainRPCInterfaceException, SixDegreesException {
		try {
  		// The plugin table is passed on as received, without :long restoration.
  		return mLocalBrain.registerPlugin( pluginTable );
		} catch ( LocalBrainInterfaceException lie ) {
			lie.logException(" registering plugin. " );
			throw new LocalBrainRPCInterfaceException( lie.getMessage(), lie);
		}
	}


			/*
		   * registerSignalCatcher
     */
	public Hashtable registerSignalCatcher( String catcherName, Hashtable catcherTable ) throws LocalBrainRPCInterfaceException {
		try {
			// Neither the table sent nor the table returned goes through :long conversion.
			return mLocalBrain.registerSignalCatcher( catcherName, catcherTable );
		} catch ( LocalBrainInterfaceException lie ) {
			throw new LocalBrainRPCInterfaceException( lie.getMessage(), lie );
		}
	}

	/**
	 * removeAllNouns
	 * Remove Nouns which this user has interacted with. This methodology
	 * should only be used internally.
	 */
	public int removeAllNouns() throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
		mLocalBrain.removeAllNouns();
		return answer;
	}


	/**
	 * removeNoun
	 * Remove Noun from the LocalBrain
	 * @param Hashtable noun A hashtable representation of a noun
	 * @return int success code
	 */
	public int removeNoun (Hashtable nounTable) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
		BaseNoun nounToRemove =  fromUnFixedHashtable(new Hashtable(nounTable));
		mLocalBrain.removeNoun(nounToRemove);
		return answer;
	}

	/**
	 * removeRelationship
	 * @param Hashtable gov A hashtable representation of a noun
	 * @param Hashtable relTable A hashtable representation of a relation
	 * @param Hashtable dep A hashtable representation of a noun
	 */
	public int removeRelationship(Hashtable govTable, Hashtable relTable, Hashtable depTable) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
		BaseRelation relation = hashToRelation(relTable);
		BaseNoun govNoun =  fromUnFixedHashtable(new Hashtable(govTable));
		BaseNoun depNoun =  fromUnFixedHashtable(new Hashtable(depTable));
		mLocalBrain.removeRelationship(govNoun, relation, depNoun);
		return answer;
	}

	/**
	 * removeRelationships
	 * @param Hashtable gov A hashtable representation of a noun
	 * @param Hashtable govTable A hashtable representation of a relation
	 * @param Vector depVector A vector of noun table representations which gov will be disconnected from
	 */
	public int removeRelationships(Hashtable govTable, Hashtable relTable, Vector depVector) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
		// The relation is built first, so an unknown type fails before any noun table is read.
		BaseRelation relation = hashToRelation(relTable);
		Vector dependents = new Vector(depVector.size() );
		BaseNoun govNoun =  fromUnFixedHashtable(new Hashtable(govTable));
		Iterator i = depVector.iterator();
		while (i.hasNext()){
			Hashtable depTable = (Hashtable) i.next();
			BaseNoun depNoun = fromUnFixedHashtable(new Hashtable(depTable));
			dependents.add(depNoun);
		}
		mLocalBrain.removeRelationships(govNoun, relation, dependents);
		return answer;
	}

	/**
	 * removeSignalCatcher
	 */
	public int removeSignalCatcher( Hashtable catcherTable ) throws LocalBrainRPCInterfaceException {
		try {
			// The table is passed on as received, without :long restoration.
			return mLocalBrain.removeSignalCatcher( catcherTable );
		} catch ( LocalBrainInterfaceException lie ) {
			throw new LocalBrainRPCInterfaceException( lie.getMessage(), lie );
		}
	}


	/**
	 * setActiveNoun
	 * Activate (select) a noun
	 * @param Hashtable noun A hashtable representation of a noun
	 * @return Hashtable containing the active noun (includes info updated by the LocalBrain)
	 */
	public Hashtable setActiveNoun (Hashtable nounTable) throws LocalBrainRPCInterfaceException, SixDegreesException {
		BaseNoun nounToActivate;
		try {
			nounToActivate = fromUnFixedHashtable( nounTable );
		} catch ( NounException ne ) {
			ne.logException("Exception setting active noun");
			throw new LocalBrainRPCInterfaceException("setActiveNoun: Cannot reconstitute Noun", ne);
		}
		try {
			BaseNoun resultNoun = mLocalBrain.setActiveNoun(nounToActivate);
			Hashtable result;
			result = toFixedHashtable( resultNoun );
			// Same in-place replacement as in autoCompleteActiveNoun. Here the table was converted
			// without a copy, so its :long entries were already restored before being replaced.
			nounTable.clear();
			nounTable.putAll( result );
			return nounTable;
		} catch ( NounException ne ) {
			ne.logException("Exception setting active noun");
			throw new LocalBrainRPCInterfaceException("Failed to serialize noun", ne);
		}
	}

	/**
	 * setAgentProperty
	 * Sets a property on a given agent.
	 * Note that these are transient properties and therefore cannot be
	 * guaranteed to survive a shutdown/restart of the agent
	 */
	public int setAgentProperty(String agentName, String propertyName, double propertyValue) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
			// The primitive overloads exist because execute maps Integer, Double and Boolean
			// arguments to int, double and boolean. The value is boxed again for the LocalBrain.
			mLocalBrain.setAgentProperty(agentName, propertyName, new Double(propertyValue));
		return answer;
	}


	/**
	 * setAgentProperty
	 * setAgentProperty of type Integer
	 */
	public int setAgentProperty(String agentName, String propertyName, int propertyValue) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
		mLocalBrain.setAgentProperty(agentName, propertyName, new Integer(propertyValue));
		return answer;
	}


	/**
	 * setAgentProperty
	 * setAgentProperty of type String
	 */
	public int setAgentProperty(String agentName, String propertyName, String propertyValue) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
		// fixIncomingProperty returns a String unchanged.
		mLocalBrain.setAgentProperty(agentName, propertyName, fixIncomingProperty( propertyValue ));
		return answer;
	}

	/**
	 * setAgentProperty
	 * setAgentProperty of type java.util.Date
	 */
	public int setAgentProperty(String agentName, String propertyName, Date propertyValue) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
			mLocalBrain.setAgentProperty(agentName, propertyName, fixIncomingProperty(propertyValue));
		return answer;
	}

	/**
	 * setAgentProperty
	 * setAgentProperty of type Hashtable
	 */
	public int setAgentProperty (String agentName, String propertyName, Hashtable propertyValue) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
			// A one-entry table {":long" -> "42"} reaches the LocalBrain as Long 42. Other tables
			// pass through unchanged.
			mLocalBrain.setAgentProperty(agentName, propertyName, fixIncomingProperty(propertyValue));
		return answer;
	}

	/**
	 * setAgentProperty
	 * setAgentProperty of type Boolean
	 */
	public int setAgentProperty(String agentName, String propertyName, boolean propertyValue) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
			mLocalBrain.setAgentProperty(agentName, propertyName, new Boolean(propertyValue));
		return answer;
	}


	/**
	 * setAgentTaskState
	 * @param String agentName string name of agent
	 * @param String taskName string name of the task to change the state
	 * @param int stateValue int new state value (i.e kAgentState_Paused, kAgentState_Active
	 */
	public boolean setAgentTaskState(String agentName, String taskName, int stateValue) throws LocalBrainRPCInterfaceException, SixDegreesException {
			mLocalBrain.setAgentTaskState(agentName, taskName, stateValue);
			// Returns true whenever setAgentTaskState does not throw.
			return true;
	}

		/**
			* setEmailFoldersForTroll
			*
			* @param Vector containerNounTables A vector of hashtable representations of the folders to be used.
			* @return int 0 for success
			*/
		public int setEmailFoldersForTroll( Vector containerNounTables ) throws LocalBrainRPCInterfaceException {
			Vector containerNouns = new Vector( containerNounTables.size() );
			try {
				Iterator containerNounIter = containerNounTables.iterator();
				while ( containerNounIter.hasNext() ) {
					containerNouns.add( fromUnFixedHashtable(new Hashtable( (Hashtable)containerNounIter.next() )) );
				}
			} catch (NounException ne) {
				throw new LocalBrainRPCInterfaceException( "Couldn't constitute Noun", ne);
			}

			try {
				mLocalBrain.setEmailFoldersForTroll(containerNouns);
				return 0;
			} catch (LocalBrainInterfaceException lie) {
				throw new LocalBrainRPCInterfaceException( lie.getMessage(), lie);
			}


		}

	/**
	 * setPersistentAgentProperty
	 * setPersistentAgentProperty of type double
	 */
	public int setPersistentAgentProperty(String agentName, String propertyName, double propertyValue) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
			mLocalBrain.setPersistentAgentProperty(agentName, propertyName, new Double(propertyValue));
		return answer;
	}

	/**
	 * setPersistentAgentProperty
	 * setPersistentAgentProperty of type integer
	 */
	public int setPersistentAgentProperty(String agentName, String propertyName, int propertyValue) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
			mLocalBrain.setPersistentAgentProperty(agentName, propertyName, new Integer(propertyValue));
		return answer;
	}

	/**
	 * setPersistentAgentProperty
	 * setPersistentAgentProperty of type String
	 */
	public int setPersistentAgentProperty(String agentName, String propertyName, String propertyValue) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
		// Unlike setAgentProperty, String and Date values are passed here without going through
		// fixIncomingProperty.
		mLocalBrain.setPersistentAgentProperty(agentName, propertyName, propertyValue);
		return answer;
	}


	/**
	 * setPersistentAgentProperty
	 * setPersistentAgentProperty of type java.util.date
	 */
	public int setPersistentAgentProperty(String agentName, String propertyName, Date propertyValue) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
		mLocalBrain.setPersistentAgentProperty(agentName, propertyName, propertyValue);
		return answer;
	}

	/**
	 * setPersistentAgentProperty
	 * setPersistentAgentProperty of type Hashtable
	 */
	public int setPersistentAgentProperty(String agentName, String propertyName, Hashtable propertyValue) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
		mLocalBrain.setPersistentAgentProperty(agentName, propertyName, fixIncomingProperty(propertyValue));
		return answer;
	}

	/**
	 * setPersistentAgentProperty
	 * setPersistentAgentProperty of type boolean
	 */
	public int setPersistentAgentProperty(String agentName, String propertyName, boolean propertyValue) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
		mLocalBrain.setPersistentAgentProperty(agentName, propertyName, new Boolean(propertyValue));
		return answer;
	}


	/**
	 * setSerialNumber
	 * @param String serialNumber The serial number for the user's instance of the LocalBrain
	 */
	public int setSerialNumber( String serialNumber ) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
			mLocalBrain.setSerialNumber( serialNumber );
		return answer;
	}


	/*
	 * Shutdown the local brain
	 */
	public String shutdownLocalBrain( int theRMIPort ) throws LocalBrainRPCInterfaceException {
	try	{
	    // Sends a fixed two-byte command to the given port on localhost and closes the socket. Any
	    // failure is only printed, and the same message is returned either way, so the reply does
	    // not confirm that anything was received.
	    Socket s = new Socket( "localhost", theRMIPort );
	    OutputStream os = s.getOutputStream();
	    byte [] shutdownCommand = new byte[ 2 ];
	    shutdownCommand[0] = (byte)0xfe;
	    shutdownCommand[1] = (byte)0x0f;
	    os.write( shutdownCommand );
	    s.close();
	}catch(Exception e){ e.printStackTrace(); }
    return "shutdown sent to localhost:" + theRMIPort;
	}


	/**
	 * syncNoun
	 * @param Vector newNounData A vector of hashtable representations of a noun.
	 *  Next to the hashtable is a string naming what kind of data is in the hashtable data
	 * @return int success code
	 */
	public int syncNoun(Vector newNounData) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
	  // The vector is passed on as received. No :long entries are restored here.
	  mLocalBrain.syncNoun(newNounData);
		return answer;
	}

	/**
	 * syncRelationships
	 * @param Hashtable gov A hashtable representation of a noun
	 * @param Hashtable govTable A hashtable representation of a relation
	 * @param Vector depVector A vector of noun table representations which gov will be synchronized with
	 */
	public int syncRelationships(Hashtable govTable, Hashtable relTable, Vector depVector) throws LocalBrainRPCInterfaceException, SixDegreesException {
		int answer = 0;
		BaseRelation relation = hashToRelation(relTable);
		Vector dependents = new Vector(depVector.size() );
		BaseNoun govNoun =  fromUnFixedHashtable(new Hashtable(govTable));
		Iterator i = depVector.iterator();
		while (i.hasNext()){
			Hashtable depTable = (Hashtable) i.next();
			BaseNoun depNoun = fromUnFixedHashtable(new Hashtable(depTable));
			dependents.add(depNoun);
		}
		mLocalBrain.syncRelationships(govNoun, relation, dependents);
		return answer;
	}

	/**
	 * Used by private methods
	 */
	private Hashtable toFixedHashtable( BaseNoun noun ) throws LocalBrainRPCInterfaceException, NounException {
		// Every noun sent to a client passes through here, so each Long in its table, nested ones
		// included, leaves as a ":long" string entry.
		Hashtable ht = NounFactory.toHashtable(noun);
		try {
			fixOutgoingHash(ht);
			return ht;
		} catch ( ClassNotFoundException cnf ) {
			throw new LocalBrainRPCInterfaceException( cnf.getMessage(), cnf);
		}
	}


	/**
	 * updatePluginStatus
	 */
	public String updatePluginStatus( String nounGUID, int payment ) throws LocalBrainRPCInterfaceException,	SixDegreesException {
		return mLocalBrain.updatePluginStatus( nounGUID, payment );
	}


} // LocalBrainRPCInterface
