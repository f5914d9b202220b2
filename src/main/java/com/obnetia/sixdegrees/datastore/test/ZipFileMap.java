/*
 * Builds a tree of MapNodes from zip entry names and looks paths up in it. addEntry walks or
 * creates one node per "/"-separated name part and attaches the ZipEntry to the last node reached.
 * getNode walks the same way but returns null at the first missing part. The root is a folder node
 * named "root" with no parent.
 */
package com.obnetia.sixdegrees.datastore.test;

import java.util.StringTokenizer;
import java.util.zip.ZipEntry;

class ZipFileMap
{

    ZipFileMap()
    {
        mRoot = new MapNode(null);
        mRoot.mIsFolder = true;
        mRoot.setName("root");
    }

    public void addEntry(ZipEntry ze)
    {
        // StringTokenizer skips empty tokens, so "a//b/" and "a/b" reach the same node.
        StringTokenizer st = new StringTokenizer(ze.getName(), "/");
        MapNode node = mRoot;
        while(st.hasMoreTokens())
        {
            String token = st.nextToken();
            if(!node.mChildren.containsKey(token))
            {
                // Intermediate nodes are created without entry data; they get it only if their own
                // entry is added later.
                MapNode newNode = new MapNode(node);
                newNode.setName(token);
                node.mChildren.put(token, newNode);
                node = newNode;
            } else
            {
                node = (MapNode)node.mChildren.get(token);
            }
        }
        // A later entry with the same path replaces the earlier data; a name with no parts, such
        // as "/", attaches to the root.
        node.setNodeData(ze);
    }

    public MapNode getNode(String path)
    {
        // An empty path returns the root; the first unknown part makes the result null.
        StringTokenizer st = new StringTokenizer(path, "/");
        MapNode node = mRoot;
        while(st.hasMoreTokens()) 
        {
            String token = st.nextToken();
            if(node.mChildren.containsKey(token))
                node = (MapNode)node.mChildren.get(token);
            else
                return null;
        }
        return node;
    }

    MapNode mRoot;
}
