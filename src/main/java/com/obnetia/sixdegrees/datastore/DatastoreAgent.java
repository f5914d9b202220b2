/*
 * Agent for the datastore whose only real behaviour is in setProperty. Two property names act as
 * commands, one to choose and activate the initial legend noun and one to checkpoint the JDBC
 * store; every other name goes to Agent. The constructor schedules a CheckpointTask that calls
 * back into setProperty with the checkpoint name. The other Agent methods have empty bodies, and
 * toFile returns null.
 */
package com.obnetia.sixdegrees.datastore;

import com.obnetia.SixDegreesException;
import com.obnetia.agent.Agent;
import com.obnetia.event.EventManager;
import com.obnetia.event.GetInitialLegendNoun;
import com.obnetia.event.SetActiveNoun;
import com.obnetia.sixdegrees.nouns.BaseNoun;

import java.io.File;
import java.util.Date;
import java.util.Timer;

//**********************************************************************/
public class DatastoreAgent extends Agent
//**********************************************************************/
{
    final static String mClassName = "com.obnetia.sixdegrees.datastore";
    
    final static String kInitialLegendNounId = "InitialLegendNounId";
    final static String kInitialLegendNounType = "InitialLegendNounType";
    final static String kSetInitialLegendNoun = "SetInitialLegendNoun";
    final static String kCheckpoint = "Checkpoint";
    
    /**
     * Created as a daemon timer by the true argument, so a pending checkpoint does not keep the
     * JVM running.
     */
    private Timer mTimer = new Timer(true);
    private static final long mTime = 600000; // 10 minutes
    //**********************************************************************/
    DatastoreAgent() 
    //**********************************************************************/
    {
        super(mClassName);
        // Add checkpointer
        CheckpointTask mTask = new CheckpointTask(this);
        // schedule(task, delay) runs the task once, 600000 ms (10 minutes) after construction; it
        // does not repeat.
        mTimer.schedule(mTask, mTime);
    }    
    
    
    //**********************************************************************/
    public File toFile(BaseNoun finHint) throws SixDegreesException 
    //**********************************************************************/
    {
        // Returns null for every noun.
        return null;
    }
    
    
    //**********************************************************************/
    public void troll() throws SixDegreesException
    //**********************************************************************/
    {}
    
    //**********************************************************************/
    public void sync(Date when ) throws SixDegreesException
    //**********************************************************************/
    {}
    
    //**********************************************************************/
    public void delete(BaseNoun noun ) throws SixDegreesException
    //**********************************************************************/
    {}
    
    //**********************************************************************/
    public void open(BaseNoun noun ) throws SixDegreesException
    //**********************************************************************/
    {}
    
    //**********************************************************************/
    public void move(BaseNoun noun , String targetPath) throws SixDegreesException
    //**********************************************************************/
    {}
    
    //**********************************************************************/
    public void getFullNoun(BaseNoun baseNoun ) throws SixDegreesException
    //**********************************************************************/
    {
        
    }
 
    
    //**********************************************************************/
    public void setProperty(String name, Object value)
    //**********************************************************************/
    	throws SixDegreesException
    {
        // The two command names are checked before anything is delegated; neither command reads
        // the value argument.
        if (name.equals(kSetInitialLegendNoun))
        {
            EventManager em = EventManager.getEventManagerSingleton();
            GetInitialLegendNoun getInitialLegendNoun =
                new GetInitialLegendNoun(this);
            em.fireEvent(getInitialLegendNoun);
            // The initial noun is read from the event after it has been fired, then passed to
            // SetActiveNoun, which DataStore handles.
            em.fireEvent(new SetActiveNoun(this,  getInitialLegendNoun.getLegendNoun(), true));
        }
        else if (name.equals(kCheckpoint))
        {
            JDBCStorageManager mgr = JDBCStorageManager.getJDBCMgrSingleton();
            // This is the branch CheckpointTask reaches.
            mgr.checkpoint();
        }
        else
        {
            // Any name that is not a command is handled by the Agent base class.
            super.setProperty(name, value);
        }
    }
    
}
