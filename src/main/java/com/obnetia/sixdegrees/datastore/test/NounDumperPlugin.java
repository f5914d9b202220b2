/*
 * An event listener that prints each noun carried by an add event through NounDumper. It looks up
 * the event manager in its constructor but does not register itself. Its priority is the same, 0,
 * for every event class.
 */
package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.event.AddEvent;
import com.obnetia.event.AddMailMessage;
import com.obnetia.event.BaseListener;
import com.obnetia.event.EventManager;
import com.obnetia.event.NoEventManagerException;

import java.util.Vector;

import org.apache.log4j.Category;

//used for test
public class NounDumperPlugin implements BaseListener
{
  private EventManager mEventManager;
  private Vector mAttachments = new Vector();
  final static boolean VERBOSE = false;
  final static boolean SILENT = true;
  static Category mLog = Category.getInstance("com.obnetia.sixdegrees.datastore.test");

  public NounDumperPlugin()
  {
    try 
    {
      mEventManager = EventManager.getEventManagerSingleton();
    }
    catch (NoEventManagerException e)
    {
      System.err.println("No Event Manager!");
      // Ends the whole process with status -1 rather than throwing, so no instance exists without
      // an event manager.
      System.exit(-1);
    }
  }

  public void doEvent(AddEvent a)
  {
    // A plain AddEvent exposes its noun as a public field, while AddMailMessage uses a getter
    // below.
    NounDumper.dumpNoun(a.mNounToAdd);
  } 

  public void doEvent(AddMailMessage a)
  {
    NounDumper.dumpNoun(a.getMailMessage());
  }
 
  public Vector getAttachments()
  {
    return mAttachments;
  }

  public int getPriority(Class c)
  {
    // The same priority is returned whatever the event class.
    return 0;
  }
}
