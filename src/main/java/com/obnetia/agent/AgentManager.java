package com.obnetia.agent;

import com.obnetia.SixDegreesException;
import com.obnetia.event.BaseListener;
import com.obnetia.event.EventManager;
import com.obnetia.event.GetAgentProperty;
import com.obnetia.event.GetEmailAgents;
import com.obnetia.event.GetFilesystemAgents;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.event.SetAgentProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * This will manage the agents
 * 
 */
public class AgentManager implements BaseListener {

    /**
     * A Singleton class, providing ever one instance of the AgentManager.
     */
    private static AgentManager mAgentManager = null;
    
    /**
     * for reference counting instances of this object being registered as a listener
     * for EventManager events.  
     */
    private static int mRegisteredAsListenerCount = 0;

    /**
     * This will store the list of active agents. It will be a hash, so that
     * agents can be retrieved by their ID string.
     */
    private Map mAgents = null;

    /**
     * This will hold the reference count of anyone who has an outstanding 'request' for
     * the list of agents, via getAgents(). Although they may not do anything with the
     * list of agents, all objects are to call getAgents() with 'release' semantics.
     * (balancing with a call to releaseAgents().)
     */
    private int mIteratorRefCount = 0;

    /**
     * If an Agent comes in while agents are in use, this will collect them until
     * all references have been released, and then they will be pulled out, and
     * added to the main list, mAgents
     */
    private List mAgentsToAdd = new LinkedList();
    
    /**
     * If an Agent goes away while agents are in use, this will collect them until
     * all references have been released, and then they will be pulled out, and
     * removed from the main list, mAgents
     */
    private List mAgentsToRemove = new LinkedList();
    
    /**
     * Static log output.
     */
    private static Category mLog = Category.getInstance(AgentManager.class);

    
    /**
     * Assures the construction of the AgentManager - done internally
     * by the class, with a static function.
     * This construction assumes that there are no agents in the system that are
     * persisting, at initialization time of this class instance.
     */
    private AgentManager() {
        // Starts empty; agents arrive only through register().
        mAgents = new HashMap();
    }

    /**
     * Had to make this static, for the semantics of the 
     * EventManager's listener. Static function keeps per-system reference
     * counts, so the singleton is registered with the EventManager only once,
     * however many callers use addInstanceAsEventListener().
     * @throws NoEventManagerException
     */
    public static AgentManager addInstanceAsEventListener() throws NoEventManagerException {
        AgentManager am = AgentManager.getInstance();
        
        // Only the first caller actually registers the singleton with the EventManager. Later
        // callers just raise the count.
        if (mRegisteredAsListenerCount == 0) {
            EventManager evm = EventManager.getEventManagerSingleton();
            evm.addEventListener(am);
        }
        mRegisteredAsListenerCount++;
        return am;
    }

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, which is unchecked, so the doEvent
     * handlers need not declare it.
     */
    static Class class$(String class_) {
		try {
			return Class.forName(class_);
		} catch (ClassNotFoundException cfe) {
			throw new NoClassDefFoundError(cfe.getMessage());
		}
	}

    /* (non-Javadoc)
     * @see com.obnetia.event.BaseListener#doEvent(com.obnetia.agent.SetAgentTaskStateEvent)
     */
    public void doEvent(SetAgentTaskStateEvent event) throws SixDegreesException {
        // The boolean result is dropped, so an unknown agent URL is silently ignored here.
        setAgentTaskState(event.getAgentUrl(), event.getTaskId(), event.getTaskState());
    }


    /* (non-Javadoc)
     * @see com.obnetia.event.BaseListener#doEvent(com.obnetia.event.GetAgentProperty)
     */
    public void doEvent(GetAgentProperty event) throws SixDegreesException {
        event.setProperty(getAgentProperty(event.getUrl(), event.getKey()));
    }

    /* (non-Javadoc)
     * @see com.obnetia.event.BaseListener#doEvent(com.obnetia.event.GetEmailAgents)
     */
    public void doEvent(GetEmailAgents event) throws SixDegreesException {
        event.setUrls(getAgentList(class$("com.obnetia.agent.EmailAgent")));
    }

    /* (non-Javadoc)
     * @see com.obnetia.event.BaseListener#doEvent(com.obnetia.event.GetFilesystemAgents)
     */
    public void doEvent(GetFilesystemAgents event) throws SixDegreesException {
        event.setUrls(getAgentList(class$("com.obnetia.agent.FilesystemAgent")));
    }

    /* (non-Javadoc)
     * @see com.obnetia.event.BaseListener#doEvent(com.obnetia.event.SetAgentProperty)
     */
    public void doEvent(SetAgentProperty event) throws SixDegreesException {
        setAgentProperty(event.getUrl(), event.getKey(), event.getProperty());
    }
    
    /**
     * This finds all agents of the class in question, and returns
     * their URLs as a list. 
     * @param passedClass
     * @return
     * @throws SixDegreesException
     */
    private Vector getAgentList(Class passedClass) throws SixDegreesException {
        Vector returnVector = new Vector();
        
        // getAgents() and releaseAgents() bracket the walk. Agents registered or unregistered
        // meanwhile are queued instead of changing mAgents.
        Iterator iter = getAgents().iterator();
        
        // Walk through the agents.  For any that match the class in question,
        // add it to the return vector.
        while (iter.hasNext()) {
        
            Agent agent = (Agent)iter.next();
            
            // isInstance also matches subclasses of passedClass.
            if (passedClass.isInstance(agent)) {
                // If it is an instance, add its URL, as a string, to the return
                // vector.
                returnVector.add(agent.getAgentUrl());
            }
        }
        releaseAgents();
        return returnVector;
    }
    
    /* 
     * This method will request that the property be grabbed from the agent
     * referred to by the URL.
     * @param passedUrl
     * @param key
     * @return
     * @throws SixDegreesException
     */
    private Object getAgentProperty(String passedUrl, String key) throws SixDegreesException {
        Agent agent = (Agent)mAgents.get(passedUrl);
        
        // An unknown URL throws an Error-severity exception carrying the URL, method name and key
        // as parameters for logging.
        if (agent == null) {
            
            ResourceBundle strings = ResourceBundle.getBundle("com.obnetia.cantina.ExceptionResources", Locale.getDefault());
            SixDegreesException sde = new SixDegreesException(strings.getString("agentNotFound2  pkg"), "agentNotFound2", strings.getString("agentNotFound2"));
            sde.setSeverity(SixDegreesException.kSeverity_Error);
            
            Hashtable h = new Hashtable();
            h.put("AgentUrl", passedUrl);
            h.put("AgentMethod", "getAgentProperty");
            h.put("AgentKey", key);
            sde.setParamList(h);
            
            throw sde;
        }
        return agent.getProperty(key);
    }
    
    /**
     * This will return a reference to all the known agents, as a Collection,
     * and increase the reference count by 1.
     * Every operation with this list of agents MUST call releaseAgents() before
     * it is finished with this operation. 
     * This will assure the coherency of the data, given that the Collection may
     * be operated on by an iterator, and if the Collection size changes between
     * iterations, this can be a problem.
     * @return
     */
    private Collection getAgents() {
        // Each call must be paired with releaseAgents(). While the count is above zero, register
        // and unregister only queue changes. The returned collection is a live view of the map,
        // not a copy.
        mIteratorRefCount++;
        return mAgents.values();
    }
    /**
     * Returns the single instance of the AgentManager, fashioning one if it
     * doesn't exist.
     * @return
     */
    public static AgentManager getInstance() {
        // Created on first use; every later call returns the same instance.
        if (mAgentManager == null) {
            mAgentManager = new AgentManager();
        }
        return mAgentManager;
    }

    /**
     * This is an external request to return a list of all the plugins launched
     * within the system.
     * @return
     */
    public Vector getPlugins() {
        Vector returnVector = new Vector();
         
        for (Iterator iter = getAgents().iterator();iter.hasNext();) {
            Agent a = (Agent)iter.next();
            returnVector.add(a.toPlugin());
        }
        releaseAgents();
        return returnVector;
    }
    
    /**
     * Every agent type currently gets priority 0.
     */
    public int getPriority(Class aAgentType) {
    	return 0;
    }
    
    /**
     * Gets a Vector of Status objects from the tasks currently being processed by 
     * agents.
     * <p>
     * This is synchronous - it retrieves all status from the current point in time.
     * @return A Vector of Status objects currently being managed by this instance
     * of AgentManager.
     * @throws SixDegreesException 
     */
    public Vector getStatus() throws SixDegreesException {
        Vector returnVector = new Vector();
        // The finally keeps the reference count balanced even when an agent's getStatus throws.
        try {
            for (Iterator iter = getAgents().iterator(); iter.hasNext();) {
                Agent a = (Agent)iter.next();
                returnVector.addAll(a.getStatus());
            }
        } finally {
            releaseAgents();
        }
        return returnVector;
    } //-------- end getStatus() --
    
    /**
     * Add an agent to the collection of known agents.
     * 
     * @param agent reference to the agent
     * @throws SixDegreesException 
     */
    void register(Agent agent) throws SixDegreesException {
        // While the agents are in use, the agent is queued instead. Removing it from the pending
        // removals first means the later of a register/unregister pair wins.
        if (mIteratorRefCount == 0) {
            mAgents.put(agent.getAgentUrl(), agent);
        } else {
            mAgentsToRemove.remove(agent);
            mAgentsToAdd.add(agent);
        }
    }
    
    /**
     * Balances calls begun with getAgents(), thus allowing parallel calls to 
     * touch mAgents, and not raise conflict.
     */
    private void releaseAgents() {
        // Decremented before flushing, so the register and unregister calls below see zero and act
        // on mAgents directly instead of queueing again.
        mIteratorRefCount--;
        
        // A negative count means releaseAgents ran more often than getAgents. It is only logged,
        // and queued changes stay pending until the count returns to zero.
        if (mIteratorRefCount < 0) {
            mLog.error("Agent Ref Count less than zero");
        }
        
        if (mIteratorRefCount == 0) {
        
            // Additions are applied before removals. An agent cannot be in both lists, because
            // register and unregister each drop it from the other.
            if (mAgentsToAdd.size() > 0) {
                
                for (Iterator iter = mAgentsToAdd.iterator(); iter.hasNext();) {
                    Agent a = (Agent)iter.next();
                    try {
                        register(a);
                        // If register throws, the agent stays queued and is retried at the next
                        // release to zero.
                        iter.remove();
                    } catch (SixDegreesException e) {
                        e.logException("Late-added agent cannot be added");
                    }
                }
            }
            
            if (mAgentsToRemove.size() > 0) {
                for (Iterator iter = mAgentsToRemove.iterator(); iter.hasNext();) {
                    Agent a = (Agent)iter.next();
                    try {
                        unregister(a);
                        iter.remove();
                    } catch (SixDegreesException e) {
                        e.logException("Late-removed agent cannot be removed");
                    }
                }
            }
        }
    }

    /**
     * Reverses addInstanceAsEventListener().  In this way, any call
     * to the static addinstanceAs..() needs a balancing call to this function.
     * @return
     * @throws NoEventManagerException
     */
    public static AgentManager removeInstanceAsEventListener() throws NoEventManagerException {
        AgentManager am = AgentManager.getInstance();

        // Only actually do something, if this buddy has been used as a listener,
        // and stop listening when its last user is done.
        if (mRegisteredAsListenerCount > 0 && --mRegisteredAsListenerCount == 0) {
            EventManager evm = EventManager.getEventManagerSingleton();
            evm.removeEventListener(am);
        }
        return am;
    }

    
    /**
     * This will call the agent referred to by the passed URL, to set the passed property.
     * If the agent cannot be found, an exception will be thrown. In any case, the
     * server won't exit, because of the target not being found.
     * @param aAgentUrl
     * @param aKey
     * @param aValue
     * @throws SixDegreesException
     */
    private void setAgentProperty(String aAgentUrl, String aKey, Object aValue) throws SixDegreesException {
        Agent agent = (Agent)mAgents.get(aAgentUrl);

        if (agent == null) {
        
            ResourceBundle strings = ResourceBundle.getBundle( "com.obnetia.cantina.ExceptionResources", Locale.getDefault());
            SixDegreesException sde = new SixDegreesException(strings.getString("agentNotFound  pkg"), "agentNotFound", strings.getString("agentNotFound"));
            sde.setSeverity(SixDegreesException.kSeverity_Error);
            throw sde;
        }
        agent.setProperty(aKey, aValue);
    }

    /**
     * Sets the task state for an agent.
     * 
     * @param aAgentUrl
     * @param aTaskId
     * @param aTaskState
     * @return false if the agent is unknown, otherwise the agent's result
     * @throws SixDegreesException
     */
    private boolean setAgentTaskState(String aAgentUrl, String aTaskId, int aTaskState) throws SixDegreesException {
        boolean status = false;
        
        Agent agent = (Agent)mAgents.get(aAgentUrl);
        
        // If the agent doesn't exist in the system ...
        if (agent == null) {
            // An unknown agent URL gives false rather than an exception, unlike the property
            // lookups.
            status = false;
        } 
        // else, it does exist.
        else {
            status = agent.setAgentTaskState(aTaskId, aTaskState);
        }
        return status;
    } //-------- end setAgentTaskState() --

    /**
     * Removes an agent from the collection of known agents, deferring the
     * removal while the agents are in use.
     * 
     * @param agent reference to object representing this agent
     * @throws SixDegreesException 
     */
    public void unregister(Agent agent) throws SixDegreesException {
        // Mirrors register(): the removal is deferred while agents are in use, and it cancels a
        // pending addition of the same agent.
        if (mIteratorRefCount == 0) {
            mAgents.remove(agent.getAgentUrl());
        } else {
            mAgentsToAdd.remove(agent);
            mAgentsToRemove.add(agent);
        }
    }
}
