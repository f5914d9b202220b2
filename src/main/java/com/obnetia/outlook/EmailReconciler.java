package com.obnetia.outlook;

import com.obnetia.SixDegreesException;
import com.obnetia.event.EventManager;
import com.obnetia.event.GetMsgCountOnContainerID;
import com.obnetia.event.GetMsgUrlsOnContainerID;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.SyncNoun;
import com.obnetia.sixdegrees.JNIService;
import com.obnetia.sixdegrees.URL.URLGenerator;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * The EmailReconciler was created to keep the local C brain (data store)
 * in synch with any changes in the email folders.  The reconciler will
 * check each mail folder to see if its item count has changed.  If it
 * has, then the difference between the url's in the folder and the url's
 * in the C brain will be calculated.  This difference will be used when
 * sending the C brain a 'synch' noun to keep C up to date.
 */
public class EmailReconciler
{
	/**
	 * The event manager to use for noun submissions.
	 */
	EventManager mEventManager;

	/**
	 * The outlook agent required to do email operations.
	 */
	private OutlookAgent mOutlookAgent;

	/**
	 * The mail folders to reconcile.
	 */
	private HashSet mMailContainers = new HashSet();

	/**
	 * The log4j category for logging from this class.
	 */
	static Category mLog =
		Category.getInstance("com.obnetia.outlook.EmailReconciler");

	/**
	 * Constructor for EmailReconciler without any mail folders.
	 *
	 *@param outlookAgent The instance of the OutlookAgent to use
	 *@exception com.obnetia.event.NoEventManagerException If an EventManager
	 *reference cannot be obtained.
	 */
	public EmailReconciler(OutlookAgent outlookAgent)
		throws NoEventManagerException
	{
		// Both constructors fetch the shared EventManager first, so a missing manager fails
		// construction before any folder is built.
		mEventManager = EventManager.getEventManagerSingleton();
		mOutlookAgent = outlookAgent;
	}

	/**
	 * The constructor for EmailReconciler.  The constructor builds
	 * the mail folder array from a mail folder list.
	 * Currently the folder list is from a parameter. 
	 *
	 *@param outlookAgent The instance of the OutlookAgent to use
	 *@param trollFolders The trolling folder list
	 *@exception com.obnetia.event.NoEventManagerException If an EventManager
	 *reference cannot be obtained.
	 */
	public EmailReconciler(OutlookAgent outlookAgent,
	                       String trollFolders)
		throws NoEventManagerException
	{
		mEventManager = EventManager.getEventManagerSingleton();
		mOutlookAgent = outlookAgent;
		// Build mail containers
		setContainers(trollFolders);
	}

	// Builds a mail container from a "name#path#id" folder description
	private MailContainer buildContainer(String folderInfo) 
		throws SixDegreesException
	{
		String id, name, path;
		// StringTokenizer skips empty fields, so "a##b" gives two tokens, not three, and later
		// fields shift forward.
		StringTokenizer folderTokenizer = new StringTokenizer(folderInfo,"#");
		// Fields come in name, path, id order, and a field absent from the description comes back
		// as an empty string. Example: "Inbox#Mail\#Box#42" yields name "Inbox", path "Mail\#Box"
		// (the backslash stays) and id "42".
		name = smartNextToken(folderTokenizer, "#");
		path = smartNextToken(folderTokenizer, "#");
		id = smartNextToken(folderTokenizer, "#");
		if (id != null) 
		{
	    	// The folder keeps the generated URL, not the raw id, and that URL is what the count
	    	// and URL events are asked about.
	    	id = URLGenerator.generateMsgOutlookURL(id);
	    }
		return new MailContainer(mOutlookAgent, id, name, path);
	}

	/**
	 * Checks every mail folder against the database and, if any of them
	 * are out of synch, fires a sync noun with the urls to add and remove.
	 */
	public synchronized void reconcile()
		throws SixDegreesException
	{
		// The items that should be added to the databse
		HashSet toAdd = new HashSet();
		// The items that should be removed from the database
		HashSet toRemove = new HashSet();
		// True if folders are not synched
		boolean needsReconcile = false;

		mLog.info("\n\nEmailReconciler beginning...\n");

		// reconcile and setContainers both lock this object, so the folder set cannot be replaced
		// while it is being walked.
		Iterator containers = mMailContainers.iterator();
		while(containers.hasNext())
		{
			MailContainer folder = (MailContainer) containers.next();
			// The non-short-circuit |= keeps checking every folder, so later folders still add
			// their differences after an earlier one reports a change.
			needsReconcile |= folder.needsReconsiled(toAdd, toRemove);
		}
		if (needsReconcile)
		{
			// The add/remove dump runs only at debug level, so neither set is walked otherwise.
			if (mLog.isDebugEnabled())
			{
				// Dump out the items to be added and deleted
				if (toAdd.size() > 0)
				{
					mLog.debug("EmailReconciler about to add:");
					Iterator iter = toAdd.iterator();
					while (iter.hasNext())
					{
						String url = (String) iter.next();
						mLog.debug(new StringBuffer("+  ").append(url).toString());
					}
				}
				if (toRemove.size() > 0)
				{
					mLog.debug("EmailReconciler about to delete:");
					Iterator iter = toRemove.iterator();
					while (iter.hasNext())
					{
						String url = (String) iter.next();
						mLog.debug(new StringBuffer("-  ").append(url).toString());
					}
				}
			}
			// Adds and removes go into one list, adds first, and the list does not mark which URL
			// is which.
			Vector urls = new Vector(toAdd);
			urls.addAll(toRemove);
			SyncNoun syncEvent = new SyncNoun(this);
			syncEvent.setUrls(urls);
			mEventManager.fireEvent(syncEvent);
		}

		mLog.info("\n\nEmailReconciler finished\n");
	}

	/**
	 * Sets all of the mail folders that will be reconciled.
	 */
	public synchronized void setContainers(String trollFolders)
	{
		// Clear all of the existing folders before adding any new ones
		mMailContainers.clear();
		
		// Add the folders passed in
		if (trollFolders != null && trollFolders.length() > 0)
		{
			// If splitting fails, the cleared set stays empty and no folder is reconciled. A null
			// or empty list has the same result.
			try
			{
				Vector containers = splitFolders(trollFolders);
				mMailContainers.addAll(containers);
			}
			catch (Exception e)
			{
			}
		}
	}

	// Returns the next token, joining tokens back together when a token
	// ends with a backslash (an escaped delimiter).
	private String smartNextToken(StringTokenizer tokenizer, String delim)
		throws NoSuchElementException
	{
		// Example with ";": from "a\;b;c" the tokens "a\", "b", "c" come back as "a\;b" and then
		// "c". A final token ending in a backslash keeps a trailing delimiter. With no tokens
		// left, the result is "".
		boolean partialToken = true;
		String returnString = "";
		while(partialToken && tokenizer.hasMoreTokens())
		{
			returnString += tokenizer.nextToken();
			if (returnString.endsWith("\\")) 
			{
				returnString += delim;
			}
			else
			{
				partialToken = false;
			} 
		}
		return returnString;
	}

// Splits a list of mail containers
	private Vector splitFolders(String folderList)
		throws NoSuchElementException
	{
		Vector returnVector = new Vector();

		StringTokenizer folderListTokenizer = new StringTokenizer(folderList,";");

		while(folderListTokenizer.hasMoreTokens())
		{
			// An escaped ";" stays inside one folder description. A description whose container
			// cannot be built is dropped and the rest are kept.
			String folderInfo = smartNextToken(folderListTokenizer, ";");
			try
			{
				returnVector.add(buildContainer(folderInfo));
			}
			catch (SixDegreesException e) {}
		}
		return returnVector;
	}

	/**
	 * A string array helper class.
	 */
	static class StringArrayCollection extends AbstractCollection
	{
		/**
		 * Wraps the String array from getContainerItems so it can be copied into a HashSet; a null
		 * array acts as empty.
		 */
		private String[] mArray;
	
		public StringArrayCollection(EmailReconciler reconciler)
		{
			super();
			mArray = new String[0];
		}
	
		public StringArrayCollection(EmailReconciler reconciler, String[] array)
		{
			super();
	
			if (array != null)
				mArray = array;
			else
				mArray = new String[0];
		}
	
		private class StringArrayIterator implements Iterator
		{
			private int pos = 0;
			
			public boolean hasNext()
			{
				return (pos < mArray.length);
			}
	
			public Object next()
			{
				if(hasNext())
					return mArray[pos++];
				else
					throw new NoSuchElementException();
			}
	
			public void remove()
			{
				// DO NOTHING
			}
		};
	
		public Iterator iterator()
		{
			return new StringArrayIterator();
		}
	
		public int size()
		{
			return mArray.length;
		}
	}

	/**
	 * Inner class: it fires events through the enclosing reconciler's event manager and logs to
	 * its category.
	 */
	class MailContainer
	{
		private OutlookAgent mOutlookAgent;

		// The URL that represents this folder
		private String mFolderID;

		// The common (human) name of this mael folder
		private String mFolderName;

		// The hierachical path of this email folder
		private String mFolderPath;

		/**
		 * The constructor for the MailContainer.
		 *
		 *@param outlookAgent The OutlookAgent used to read the folder
		 *@param folderID The URL of the mail folder
		 *@param folderName The name of the mail folder
		 *@param folderPath The hierarchical path of the mail folder
		 */
		MailContainer(OutlookAgent outlookAgent, String folderID,
		              String folderName, String folderPath)
			throws SixDegreesException
		{
			mOutlookAgent = outlookAgent;
			mFolderID = folderID;
			mFolderName = folderName;
			mFolderPath = folderPath;
		}

		/**
		 * Checks to see if reconcilation is needed between the current
		 * email folder in Outlook and the local C brain.
		 *
		 *@param toAdd The HashSet of items that should be added to the C brain.
		 *If this parameter is null, no work will be done there.
		 *@param toRemove The HashSet of items that should delete from the C brain.
		 *If this parameter is null, no work will be done there.
		 *@return true if the item counts of the folder and the C brain differ
		 */
		boolean needsReconsiled(HashSet toAdd, HashSet toRemove)
			throws SixDegreesException
		{
			Collection localBrain = null;
			HashSet inLocalBrain = null;
			HashSet inContainer = null;
		
		    // Without native methods no folder is checked and the result is false.
		    if (JNIService.usingNativeMethods())
			{
		    	try
		    	{
		    		GetMsgCountOnContainerID gmcEvent;
		    		long folderItemCount;
					int curItemCount = mOutlookAgent.getContainerItemCount(mFolderID);
					gmcEvent = new GetMsgCountOnContainerID(this, mFolderID);
					mEventManager.fireEvent(gmcEvent);
					folderItemCount = gmcEvent.getCount();
					mLog.info(new StringBuffer("EmailReconciler checking folder ").append(mFolderPath)
					                    .append(", db count: ").append(folderItemCount)
					                    .append(", Outlook count: ").append(curItemCount).toString());
			
			        // Only counts are compared, so a folder whose messages changed but whose count
			        // did not is treated as in synch.
			        if (curItemCount != folderItemCount)
					{
					
						// With both sets null, a count mismatch still returns true but no URLs are
						// gathered.
						if (toAdd != null || toRemove != null)
						{
							// A database count of zero skips the URL query and treats the brain as
							// holding nothing for this folder.
							if (folderItemCount > 0)
							{
								GetMsgUrlsOnContainerID gmcIDsEvent;
								gmcIDsEvent = new GetMsgUrlsOnContainerID(this, mFolderID);
								mEventManager.fireEvent(gmcIDsEvent);
								localBrain = gmcIDsEvent.getMsgUrls();
								inLocalBrain = new HashSet(localBrain);
							}
							else
								inLocalBrain = new HashSet();
					        inContainer = new HashSet(
					        	new StringArrayCollection(EmailReconciler.this, mOutlookAgent.getContainerItems(mFolderID)));
					
					
							if (toAdd != null)
							{
								// Example: folder {a,b,c} and brain {b,d} give toAdd {a,c} and
								// toRemove {d}. Within one folder the two results never overlap.
								HashSet difference = new HashSet(inContainer);
								difference.removeAll(inLocalBrain);
								try
								{
									toAdd.addAll(difference);
								}
								catch (Exception e)
								{
									mLog.error("Couldn't add to the toAdd set ", e);
								}
							}
					
							if (toRemove != null)
							{
								HashSet difference = new HashSet(inLocalBrain);
								difference.removeAll(inContainer);
								try
								{
									toRemove.addAll(difference);
								}
								catch (Exception e)
								{
								    mLog.error("Couldn't add to the toAdd set ", e);
								}
							}
						}
						return true;
					}
				}
				catch (SixDegreesException exc)
				{
				   	// The failure is logged and the folder reports false, so reconcile moves on to
				   	// the next folder.
				   	exc.logException("Failure reconciling changes in mail folder");
				}
			}
			return false;
		}				
	}
}
