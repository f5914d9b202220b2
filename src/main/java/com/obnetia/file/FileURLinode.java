package com.obnetia.file;

/**
 * Pairs a URL and path with an inode. Ordering, equality and hashing all use the inode alone, so
 * two entries with different paths but the same inode count as the same entry in sets and maps.
 */
public class FileURLinode implements Comparable {
    private String mURL;
    private int mInode;
    private String mPath;

    public FileURLinode(String url, int inode, String path) {
        mURL = url;
        mInode = inode;
	mPath = path;
    }
    // implement Comparable - natural ordering is by inode
    public int compareTo(Object obj) {
	// The ClassCastException is allowed to propagate
	FileURLinode otherf = (FileURLinode) obj;
	return mInode - otherf.getinode();
    }
    // Both objects must be instances of FileURLinode;
    // equality is decided by the inode alone.
    public boolean equals(Object o) {
	if (!(o instanceof FileURLinode))
	    return false; 
        FileURLinode myo = (FileURLinode) o;
        return (myo.mInode == mInode);
    }

    public String getPath() {return mPath;}
    public String getURL() {return mURL;}
    public int getinode() {return mInode;}

    // For hashing, return inode number.
    // This function is overridden to be consistent with our
    // equality operator.  This guarantees that
    // (inode1 == inode2 => hash1 == hash2), as per
    // the spec for Object.hashCode.  The converse is not
    // necessarily true.
    public int hashCode() {return mInode;}
}
