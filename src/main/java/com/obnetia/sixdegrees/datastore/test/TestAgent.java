/*
 * A stub email agent for tests that registers itself with the event manager as soon as it is
 * constructed and stays registered until deinit is called. It reports trolling as done, both
 * through hasTrolled and the "TrollComplete" property. Its mail operations do nothing and toFile
 * returns null.
 */
package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.SixDegreesException;
import com.obnetia.agent.EmailAgent;
import com.obnetia.event.BaseListener;
import com.obnetia.event.EventManager;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.MailMessage;

import java.io.File;
import java.util.Date;

public final class TestAgent extends EmailAgent implements BaseListener
{
  private EventManager mEventManager = null;

  /**
   * Throws if there is no event manager; otherwise registration happens here, so the agent
   * receives events before the caller does anything else.
   */
  public TestAgent() throws NoEventManagerException
  {
    super("com.obnetia.sixdegrees.datastore.test.TestAgent");
    mEventManager = EventManager.getEventManagerSingleton();
    mEventManager.addEventListener(this);
  }

  public void deinit()
  {
    // A constructed instance always has the manager, since the constructor throws otherwise.
    if (mEventManager != null)
    {
      mEventManager.removeEventListener(this);
    }
  }

  public void delete(BaseNoun b) throws SixDegreesException
  {
  }

  public void forward(MailMessage m) throws SixDegreesException
  {
  }

  public void getFullNoun(BaseNoun b) throws SixDegreesException
  {
  }

  public int getPriority(Class c)
  {
    return PRIORITY_LOW;
  }

  public Object getProperty(String key) throws SixDegreesException
  {
    // Only the "TrollComplete" key gives a value (true); every other key gives null, and a null
    // key throws NullPointerException.
    if (key.equals("TrollComplete"))
    {
      return new Boolean(true);
    }
    return null;
  }

  public boolean hasTrolled() throws SixDegreesException
  {
    // Always true, matching the "TrollComplete" property above.
    return true;
  }

  public void move(BaseNoun b, String folder) throws SixDegreesException
  {
  }

  public void open(BaseNoun b) throws SixDegreesException
  {
  }

  public void reply(MailMessage n) throws SixDegreesException
  {
  }

  public void sync(Date d) throws SixDegreesException
  {
  }

  public File toFile(BaseNoun b) throws SixDegreesException
  {
    // No file is produced for any noun.
    return null;
  }

  public void troll() throws SixDegreesException
  {
  }

}
