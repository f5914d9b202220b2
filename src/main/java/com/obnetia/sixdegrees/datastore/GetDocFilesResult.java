/*
 * Pairs one FileInstance with a set of relation subscripts. Storing each subscript as a HashMap
 * key makes duplicates collapse and leaves the iteration order of getRelations unspecified.
 */
package com.obnetia.sixdegrees.datastore;

import com.obnetia.sixdegrees.nouns.FileInstance;

import java.util.HashMap;
import java.util.Iterator;

public class GetDocFilesResult {

    private FileInstance mFileInstance;
    private HashMap mRelations = new HashMap();
    
    
    public GetDocFilesResult(FileInstance fi) {
        setFile(fi);
    }    
    
    public void addRelation(String subscript) {
        mRelations.put(subscript, subscript);
    }
    
    
    public FileInstance getFile() {
        return mFileInstance;
    }
    
    public Iterator getRelations() {
        return mRelations.keySet().iterator();
    }
    
    public void setFile(FileInstance fi) {
        mFileInstance = fi;
    }

}
