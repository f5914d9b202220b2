/*
 * A tree node for zip entries. getPath joins the names of its ancestors. For example, folder "a"
 * under the root gives "/a/", and file "b.txt" inside that folder gives "/a/b.txt".
 */
package com.obnetia.sixdegrees.datastore.test;

import java.util.Hashtable;
import java.util.zip.ZipEntry;

class MapNode {
	
	String mName;
	ZipEntry mEntry;
	boolean mIsFolder;
	Hashtable mChildren;
	MapNode mParent;

	MapNode(MapNode parent) {
		mParent= parent;
		mChildren = new Hashtable();
	}

	public String getPath() {

		// The node with no parent is the root. Its name is never used.
		if (mParent == null)
			return "/";

		else {
			return new StringBuffer(String.valueOf(mParent.getPath())).append(mName).append(mIsFolder ? "/" : "").toString();
		}
	}

	public void setName(String name) { mName = name; }

	public void setNodeData(ZipEntry data) { 
		mIsFolder = data.isDirectory();
		mEntry = data;
	}
}
