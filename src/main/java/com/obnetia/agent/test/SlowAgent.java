package com.obnetia.agent.test;

import com.obnetia.SixDegreesException;
import com.obnetia.agent.Agent;
import com.obnetia.sixdegrees.nouns.BaseNoun;

import java.io.File;
import java.util.Date;

class SlowAgent extends Agent
{
    
    public void delete(BaseNoun noun)
        throws SixDegreesException
    {
    }

    /*
     * @see Agent.getFullNoun()
     */
    public void getFullNoun(BaseNoun noun)
        throws SixDegreesException
    {
    }

    public Object getProperty(String propName)
        throws SixDegreesException
    {
        // Slow Property blocks the calling thread for 10 seconds. TestAgentManager expects a Fast
        // Property request made meanwhile to return in under 9 seconds.
        if ("Slow Property".equals(propName))
        {
            try
            {
                // An interrupt ends the sleep early, and the value is still returned.
                Thread.sleep(10000);
            }
            catch (InterruptedException ie) {}

            return "got it";
        }
        else if ("Fast Property".equals(propName))
        {
            return "got it";
        }
        else
        {
            // All other names fall through to Agent's own handling.
            return super.getProperty(propName);
        }
    }

    public void move(BaseNoun n, String newPath)
        throws SixDegreesException
    {
    }

    public void  open(BaseNoun n)
        throws SixDegreesException
    {
    }

    public void sync(Date timestamp)
        throws SixDegreesException
    {
    }

    public void troll() throws SixDegreesException
    {
    }
    
    /* (non-Javadoc)
     * @see com.obnetia.agent.Agent#toFile(com.obnetia.sixdegrees.nouns.BaseNoun)
     */
    public File toFile(BaseNoun n) throws SixDegreesException
    {
        return null;
    }
    /**
     * Constructor for SlowAgent.
     */
    SlowAgent()
    {
        // Passes this class's fully qualified name to Agent, loading the Class only on first
        // construction and caching it in slowAgentClass.
        super(slowAgentClass == null ? (slowAgentClass = classForName("com.obnetia.agent.test.SlowAgent")).getName() : slowAgentClass.getName());
    }

    /**
     * calls Class.forName(name) in try block that catches ClassNotFoundException
     * and throws a NoClassDefFoundError with the message
     * 
     * @param name the name of the class to be loaded
     * @return the class named by name
     * @throws NoClassDefFoundError if ClassNotFoundException is caught
     */

    static Class 
    classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException exception)
        {
            // Rethrown as an Error so callers, including the super call above, need no throws
            // clause.
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }

    static Class slowAgentClass;
}
