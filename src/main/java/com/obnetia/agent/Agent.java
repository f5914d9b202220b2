package com.obnetia.agent;

import com.obnetia.SixDegreesException;
import com.obnetia.sixdegrees.URL.URLGenerator;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.Plugin;
import com.obnetia.sixdegrees.preference.PersistenceManager;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Base for agents. Each instance gets a URL from URLGenerator, registers itself with the
 * AgentManager singleton on construction, and keeps a table of task Status objects keyed by task
 * ID.
 */
public abstract class Agent {

	public static final int START_TASK = 1;

	public static final int STOP_TASK = 2;

	static int mLastAgentId = 0;

	/**
	 * This will store the unique identifier for this agent, from the perspective
	 * of the AgentManager.
	 */
	private String mAgentURL = null;

	/**
	 * This will store a list of statuses per task
	 */
	private Hashtable mTaskStatusList = null;

	private static Category mLog = Category.getInstance(Agent.class);

	private Agent() {
	}

	/**
	 * Base constructors for Agent.
	 * <p>
	 * The basics that all agents share.
	 * 
	 * @param aAgentType
	 */
	protected Agent(String aAgentType) {

		this();
		// Assign my agent ID.
		mAgentURL = URLGenerator.generateAgentURL(aAgentType);
		
		// Instantiate the task status list.
		mTaskStatusList = new Hashtable();
		
		// The manager receives this object before any subclass constructor body has run, so
		// subclass fields are still unset at that point. A registration failure is logged and does
		// not stop construction.
		try {
			// Register this instance of this agent, with the agent
			// manager.
			AgentManager.getInstance().register(this);
			
			mLog.debug(" Just registered this agent (" + mAgentURL + ") with the AgentManager");
		} catch (SixDegreesException sde) {
			sde.logException("Problem registering agent with AgentManager");
		}
	}

	/**
	 * Records status for a task being executed by this or subclass agent.
	 * <p>
	 * Implemented here to modularize and enclose the list of task status in one
	 * place. If status detail is always meant to be consumed by AgentManager,
	 * then this method may be redundant.
	 * 
	 * @param aStatus
	 *            contains current status for the task being logged
	 * @throws SixDegreesException
	 */
	public void addStatus(Status aStatus) throws SixDegreesException {
		// Every method here locks the status table itself, which keeps puts, removes and reads
		// consistent across threads. A later status with the same task ID replaces the earlier
		// one.
		synchronized (this.mTaskStatusList) {
			/*
			 * Hashtable will allow coupling of any subclass of status, with a
			 * string task Id. The string task Id will be used for fast access
			 * to instances of subclasses of status, and will be created by
			 * the caller.
			 */
			this.mTaskStatusList.put(aStatus.getTaskId(), aStatus);
		}
	}

	static Class class$(String class_) {
		try {
			return Class.forName(class_);
		} catch (ClassNotFoundException cfe) {
			throw new NoClassDefFoundError(cfe.getMessage());
		}
	}

	public abstract void delete(BaseNoun aNoun) throws SixDegreesException;

	/**
	 * Delete Status of an agent task that has stopped executing
	 * 
	 * @param aStatus
	 * @throws SixDegreesException
	 */
	public void deleteStatus(Status aStatus) throws SixDegreesException {

		ResourceBundle strings = ResourceBundle.getBundle(
				"com.obnetia.cantina.ExceptionResources", Locale.getDefault());
		// A null status or a null task ID raises an Error-severity exception. Removing an unknown
		// task ID is silently ignored.
		if (aStatus == null) {
			SixDegreesException sde = new SixDegreesException(strings
					.getString("noStatusToDelete  pkg"), "noStatusToDelete",
					strings.getString("noStatusToDelete"));
			sde.setSeverity(SixDegreesException.kSeverity_Error);
			throw sde;
		}
		synchronized (mTaskStatusList) {
			String taskIdStr = aStatus.getTaskId();
			if (taskIdStr == null) {
				SixDegreesException sde = new SixDegreesException(strings
						.getString("noTaskIdToDelete  pkg"), "noTaskIdToDelete",
						strings.getString("noTaskIdToDelete"));
				sde.setSeverity(SixDegreesException.kSeverity_Error);
				throw sde;
			}
			mTaskStatusList.remove(taskIdStr);
		}
	}

	/*
	 * Returns the current task state for the specified task of this agent.
	 * 
	 * @return the task state, or -1 if the task is unknown
	 * @param aTaskId The task asked about
	 * 
	 */
	public int getAgentTaskState(String aTaskId) {
		// -1 means no status is recorded for this task ID.
		int currentTaskState = -1;

		synchronized (mTaskStatusList) {
			if (!mTaskStatusList.containsKey(aTaskId)) {
				currentTaskState = -1;
			} else {
				Status taskStats = (Status) mTaskStatusList.get(aTaskId);
				currentTaskState = taskStats.getTaskState();
			}
		}
		return currentTaskState;
	}

	public String getAgentUrl() {
		return mAgentURL;
	}

	public abstract void getFullNoun(BaseNoun aNoun)
			throws SixDegreesException;

	public Object getProperty(String aKey) throws SixDegreesException {
		PersistenceManager persister = PersistenceManager.getInstance();
		if (persister == null) {
			/*
			 * TODO: call getInstance() back if this is the nature of the error
			 */
			ResourceBundle strings = ResourceBundle.getBundle(
					"com.obnetia.cantina.ExceptionResources", Locale.getDefault());
			SixDegreesException sde = new SixDegreesException(strings
					.getString("noPersistanceMgr2  pkg"), "noPersistanceMgr2",
					strings.getString("noPersistanceMgr2"));
			sde.setSeverity(SixDegreesException.kSeverity_Implement);
			throw sde;
		}
		// Properties are stored per agent, keyed by this agent's URL.
		return persister.getProperty(mAgentURL, aKey);
	}

	/**
	 * Polling for task execution status.
	 * 
	 * @return A copy of the status list, current as of now
	 */
	public Vector getStatus() throws SixDegreesException {
		Vector currentStats = null;
		synchronized (mTaskStatusList) {
			// The new Vector is built under the lock, so callers can iterate it without holding
			// the lock. The Status objects inside are shared references, not copies.
			currentStats = new Vector(mTaskStatusList.values());
		}
		return currentStats;
	}

	/**
	 * Hook for subclasses; the base version ignores the request.
	 */
	protected void handleNewTaskRequest(String aTaskId, int aTaskState)
			throws SixDegreesException {
	}

	public abstract void move(BaseNoun aNoun, String aPath)
			throws SixDegreesException;

	public abstract void open(BaseNoun aNoun) throws SixDegreesException;

	/**
	 * Sets the state for a given agent's task.
	 * <p>
	 * An unknown task, or one whose status carries an error, is handed to
	 * handleNewTaskRequest(); otherwise the existing task's state is updated.
	 * 
	 * @param aTaskId
	 *            the task to set
	 * @param aTaskState
	 *            a value of class static START_TASK or STOP_TASK
	 * @return True if task acknowledged to be set.
	 * @throws SixDegreesException
	 */
	public boolean setAgentTaskState(String aTaskId, int aTaskState)
			throws SixDegreesException {
		synchronized (mTaskStatusList) {
			Status existingTask = null;
			if (!mTaskStatusList.containsKey(aTaskId)) {
				// This runs while holding the status-table lock. An override that calls addStatus
				// or deleteStatus re-enters the same monitor, which Java allows.
				handleNewTaskRequest(aTaskId, aTaskState);
			} else {
				existingTask = (Status) mTaskStatusList.get(aTaskId);
				// A status carrying an error ID is discarded, and the task is treated as new
				// rather than updated.
				if (existingTask.getErrorId() != null) {
					deleteStatus(existingTask);
					handleNewTaskRequest(aTaskId, aTaskState);
				} else {
					existingTask.setTaskState(aTaskState);
				}
			}
		}
		// Always true; an exception is the only failure signal.
		return true;
	}

	public void setProperty(String aKey, Object aValue)
			throws SixDegreesException {
		PersistenceManager persister = PersistenceManager.getInstance();
		if (persister == null) {
			/*
			 * TODO: call getInstance() back if this is the nature of the error
			 */
			ResourceBundle strings = ResourceBundle.getBundle(
					"com.obnetia.cantina.ExceptionResources", Locale.getDefault());
			SixDegreesException sde = new SixDegreesException(strings
					.getString("noPersistanceMgr  pkg"), "noPersistanceMgr",
					strings.getString("noPersistanceMgr"));
			sde.setSeverity(SixDegreesException.kSeverity_Implement);
			throw sde;
		}
		persister.setProperty(mAgentURL, aKey, aValue);
	}

	public abstract void sync(Date aSinceWhen) throws SixDegreesException;

	public abstract File toFile(BaseNoun aNoun) throws SixDegreesException;

	/**
	 * Builds a Plugin describing this agent, to support the GetPlugins call.
	 * Called by AgentManager.
	 * 
	 * @return a Plugin object representing this agent instance
	 */
	Plugin toPlugin() {
		// Only the URL is filled in on the Plugin.
		Plugin p = new Plugin();
		p.setUrl(this.getAgentUrl());

		return p;
	}

	public abstract void troll() throws SixDegreesException;

	/**
	 * Attempt to update a task's status.
	 * 
	 * @param aStatus
	 *            A Status instance to store in the Agent's list of task status
	 *            objects
	 * @return the updated task state of a known task; otherwise -1.
	 */
	public int updateStatus(Status aStatus) throws SixDegreesException {
		int responseToStatus = -1;
		synchronized (mTaskStatusList) {
			String taskIdStr = aStatus.getTaskId();

			// A status for an unknown task is not stored here; only addStatus adds new tasks.
			boolean taskExists = mTaskStatusList.containsKey(taskIdStr);

			Status currentStatus = null;

			if (taskExists) {
				// Get the old task status.
				// Note: this returns a reference (not a copy) of the original.
				currentStatus = (Status) mTaskStatusList.get(taskIdStr);
				// Update it. Again, pass by reference.
				currentStatus.updateStatus(aStatus);
				// And send back a response as to how to act on this status
				// event.
				responseToStatus = currentStatus.getTaskState();
			}
			// Set a default response.
			else
				responseToStatus = -1;
		}

		return responseToStatus;
	}
}
