/*
 * Timer task that asks its DatastoreAgent to checkpoint the database whenever the timer runs it. A
 * SixDegreesException from that request is logged here and does not leave run().
 */
package com.obnetia.sixdegrees.datastore;

import com.obnetia.SixDegreesException;

import java.util.TimerTask;

import org.apache.log4j.Category;

//**********************************************************************
class CheckpointTask extends TimerTask
{
    static Category mLog = Category.getInstance("com.obnetia.sixdegrees.datastore");

    private DatastoreAgent mAgent;
    //**********************************************************************
    public CheckpointTask(DatastoreAgent agent)
    //**********************************************************************
    {
        mAgent = agent;
    }

    //**********************************************************************
    public void run()
    //**********************************************************************
    {
        try
        {
            mLog.debug("Checkpointing Database.");
            // DatastoreAgent.setProperty treats kCheckpoint as a command and calls checkpoint on
            // the JDBCStorageManager singleton; the "yes" value is never read there.
            mAgent.setProperty(DatastoreAgent.kCheckpoint, "yes");
        }
        catch(SixDegreesException e)
        {
            e.logException("Exception in CheckpointTask");
        }
   }


}
