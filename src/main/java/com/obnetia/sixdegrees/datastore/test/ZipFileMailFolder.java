/*
 * A mail folder noun for a folder node of a ZipFileMap tree. The ID and the path are both the
 * node's path. The parent node's path is kept in the "ParentID" property, which is null for the
 * root.
 */
package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.sixdegrees.nouns.MailFolder;
import com.obnetia.sixdegrees.nouns.Profile;

class ZipFileMailFolder extends MailFolder
{

    public static final String mParentIDKey = "ParentID";

    public ZipFileMailFolder(Profile p, MapNode context)
    {
        setID(context.getPath());
        setName(context.mName);
        setPath(context.getPath());
        setProfileID(p.getID());
        MapNode parent = context.mParent;
        // Only the root has no parent, so only it stores a null ParentID.
        if(parent == null)
            setProperty("ParentID", null);
        else
            setProperty("ParentID", parent.getPath());
    }

    public String getParentID()
    {
        // Reads the same property key the constructor wrote, so this is null for the root folder.
        return (String)getProperty("ParentID");
    }

    public void setParentID(String id)
    {
        setProperty("ParentID", id);
    }
}
