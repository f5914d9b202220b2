/*
 * Prints nouns to standard output for inspection. dumpNoun picks a printer by the noun's runtime
 * type. dumpMailMessage also asks the shared event manager for related nouns by firing a
 * GetRelatedNouns event three times, once each for sender, recipients and attachments. It reuses
 * one event object and only changes its relation type between queries. Relation classes are loaded
 * by name once and cached in static fields.
 */
package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.GetRelatedNouns;
import com.obnetia.event.NoEventManagerException;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.sixdegrees.nouns.MailFolder;
import com.obnetia.sixdegrees.nouns.MailMessage;
import com.obnetia.sixdegrees.nouns.Person;
import com.obnetia.sixdegrees.nouns.Profile;

import java.util.Enumeration;

public class NounDumper
{
  /**
   * Assigned once in the static initializer; if no event manager can be obtained, an error is
   * printed and the field stays null.
   */
  static EventManager mEventManager;
  static
  {
    try
    {
      mEventManager = EventManager.getEventManagerSingleton();
    } catch (NoEventManagerException e)
    {
      System.err.println("Cannot get eventmanager");
    }
  }
  
  public static void dumpFileInstance(FileInstance fi)
  {
    System.out.println(new StringBuffer("--File Path: ").append(fi.getPath()).toString());
    System.out.println(new StringBuffer("\tName: ").append(fi.getName()).toString());
    System.out.println(new StringBuffer("\tID: ").append(fi.getID()).toString());
    System.out.println(new StringBuffer("\tCreation: ").append(fi.getCreationDate()).toString());
    System.out.println(new StringBuffer("\tLast Modified: ").append(fi.getLastModified()).toString());
  }

  public static void dumpMailFolder(MailFolder f)
  {
     System.out.println(new StringBuffer("Folder: ").append(f.getPath()).toString());  
  }

  /**
   * Lazily filled caches of the relation classes; their names, not the classes, are sent as the
   * relation type.
   */
  static Class hasSenderClass;
  static Class hasRecipientClass;
  static Class hasLinkedInclusionClass;
  static Class loadClass(String classname)
  {
    try
    {  
      // Wraps Class.forName so a missing relation class surfaces as an unchecked
      // NoClassDefFoundError.
      return Class.forName(classname);
    }catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public static void dumpMailMessage(MailMessage mtm)
  {
    //dump message info
    System.out.println(new StringBuffer("--Message ID: ").append(mtm.getID()).append("--").toString());
    System.out.println(new StringBuffer("\tSent: ").append(mtm.getDate()).toString());

    GetRelatedNouns grn = new GetRelatedNouns(mtm);
    // On first use this loads HasSender and caches it; later calls reuse the cached Class.
    grn.mInRelationType = (hasSenderClass != null ? hasSenderClass : (hasSenderClass = loadClass("com.obnetia.sixdegrees.relations.HasSender"))).getName();
    //get sender
    grn.mInSourceNounID = mtm.getID();
    // Source is this message and target is left open, so the query asks for every noun linked to
    // it by the relation.
    grn.mInTargetNounID = null;

    try 
    {
      mEventManager.fireEvent(grn);
      if (grn.mOutNounList.size() > 0)
      {
        //dump sender
        System.out.print("From: ");
        // Only the first result is printed as the sender, and the cast fails with
        // ClassCastException if that result is not a Person.
        dumpPerson((Person)grn.mOutNounList.elementAt(0));
        System.out.println("");
      }
    } catch (EventException e)
    {
      e.logException("Err getting sender");
    }
  
    //dump recipients
    grn.mInRelationType = (hasRecipientClass != null ? hasRecipientClass : (hasRecipientClass = loadClass("com.obnetia.sixdegrees.relations.HasRecipient"))).getName();
    // Clears the previous result before reusing the event, so the handler must assign a fresh
    // list; if none does, size() below throws NullPointerException.
    grn.mOutNounList = null;
    try
    {
      mEventManager.fireEvent(grn);
      if (grn.mOutNounList.size() > 0)
      {
        //dump recipients
        System.out.print("To: ");
        // dumpPerson prints without a newline, so all recipients share one "To:" line that the
        // println below ends.
        for (Enumeration e = grn.mOutNounList.elements() ; e.hasMoreElements() ;)
        {
          dumpPerson((Person)e.nextElement()); 
        }
        System.out.println("");
      }
    }
    catch (EventException ee)
    {
      ee.logException("Err getting recipients");
    }

    //dump subject
    System.out.println(new StringBuffer("\tSubject: ").append(mtm.getSubject()).toString());

    //dump topic
    System.out.println(new StringBuffer("\tTopic: ").append(mtm.getTopic()).toString());

    //dump attachments
    grn.mInRelationType = (hasLinkedInclusionClass != null ? hasLinkedInclusionClass : (hasLinkedInclusionClass = loadClass("com.obnetia.sixdegrees.relations.HasLinkedInclusion"))).getName();
    // Same reset as before the recipient query, so sender or recipient results are never mistaken
    // for attachments.
    grn.mOutNounList = null;
    try
    {
      mEventManager.fireEvent(grn);
      if (grn.mOutNounList.size() > 0)
      {
        //dump attachments
        for (Enumeration e = grn.mOutNounList.elements() ; e.hasMoreElements() ;)
        {
          dumpFileInstance((FileInstance)e.nextElement());
        }
      }
    }
    catch (EventException ee) 
    {
      ee.logException("Err getting attachments");
    }

    System.out.println(mtm.getBodyText());

    System.out.println("--End Message--");
  }

  public static void dumpNoun(BaseNoun b)
  {
    // Checks run in this order and the first match wins; a noun of none of these types prints
    // nothing.
    if (b instanceof Profile)
    {
      dumpProfile((Profile)b);
    }
    else
    if (b instanceof MailFolder)
    {
      dumpMailFolder((MailFolder)b);
    }
    else
    if (b instanceof MailMessage)
    {
      dumpMailMessage((MailMessage)b);
    }
    else
    if (b instanceof FileInstance)
    {
      dumpFileInstance((FileInstance)b);
    }
    else
    if (b instanceof Person)
    {
      dumpPerson((Person)b);
    }
  }

  public static void dumpPerson(Person p)
  {
    // Prints "name<address>; " with no line break, so callers can put several people on one line.
    System.out.print(new StringBuffer().append(p.getName()).append("<")
                                                  .append(p.getEmailAddress())
                                                  .append(">; ").toString());
    
  }

  public static void dumpProfile(Profile p)
  {
    System.out.println(new StringBuffer("Profile: ").append(p.getName()).toString());
  }
}
