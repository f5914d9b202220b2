/*
 * Builds a file noun for an attachment stored beside a message in a ZipFileMap tree. It looks the
 * file name up among the children of the context node's parent, so the file must be a sibling of
 * the message. It takes the date and size from that node's ZipEntry and derives a "zip:" ID from
 * the profile ID and the path.
 */
package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.sixdegrees.nouns.Profile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.zip.ZipEntry;

class ZipFileFileInstance extends FileInstance
{

  public static final String mProfileKey = "Profile";

  public ZipFileFileInstance(Profile p, String filename, MapNode context) throws IOException
  {
    // Stored as a generic property under mProfileKey; getProfile and setProfile go through the
    // same key.
    setProperty(mProfileKey, p);

    setName(filename);
    // A provisional ID; it is replaced by the zip-style ID near the end of the constructor.
    setID(filename);

    // Appends the name directly to the parent's path, so any separator must come from getPath;
    // String.valueOf turns a null path into "null".
    StringBuffer buf = new StringBuffer(String.valueOf(context.mParent.getPath()));
    buf.append(filename);
    setPath(buf.toString());

    setFileType(new Integer(1));
    // Looks the name up among the parent's children, so an attachment must sit in the same zip
    // folder as its message; an absent sibling throws FileNotFoundException.
    MapNode m = (MapNode)context.mParent.mChildren.get(filename);
    if (m == null)
    {
      //no such file
      throw new FileNotFoundException(new StringBuffer(String.valueOf(getPath())).append(" not found.").toString());
    }
    
    ZipEntry z = m.mEntry;
    // ZipEntry reports -1 for an unknown time or size, which gives a date just before the epoch
    // and a size of -1.
    Date d = new Date(z.getTime());
    setCreationDate(d);
    setLastModified(d);
    setSize(new Long(z.getSize()));
    buf = new StringBuffer("zip:");
    buf.append(p.getID());
    buf.append("?path=");
    buf.append(getPath());
    // For profile ID "mbox" and path "Inbox/a.doc" the ID becomes "zip:mbox?path=Inbox/a.doc".
    setID(buf.toString());
    setTitle(null);
    setAuthor(null);
  }

  public Profile getProfile()
  {
    return (Profile)getProperty(mProfileKey);
  }

  public void setProfile(Profile p)
  {
    setProperty(mProfileKey, p);
  }
}
