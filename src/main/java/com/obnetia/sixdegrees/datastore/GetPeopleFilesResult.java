/*
 * Accumulates files and people without duplicates, judging identity by getID and keeping the first
 * instance seen, in insertion order. The maps only record which IDs are present.
 */
package com.obnetia.sixdegrees.datastore;

import com.obnetia.sixdegrees.nouns.FileInstance;
import com.obnetia.sixdegrees.nouns.Person;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

class GetPeopleFilesResult {



    ArrayList mPersonList = new ArrayList();
    ArrayList mFileList   = new ArrayList();
    HashMap mPersonMap = new HashMap();    // to prevent duplicates
    HashMap mFileMap   = new HashMap();
    
    
    public GetPeopleFilesResult() {
        //nothing to do in this constructor
    }
    
    /**
     * A null getID is stored as a HashMap key like any other ID, so only the first file with a
     * null ID is kept.
     */
    void addFile(FileInstance fi) {
        String id = fi.getID();
        if (mFileMap.containsKey(id)) {
            // we have it already
            return;  
        }
        mFileMap.put(id, id);
        mFileList.add(fi);
    }
    
    void addPerson(Person p) {
        String id = p.getID();
        if (mPersonMap.containsKey(id)) {
            // we have it already
            return;  
        }
        mPersonMap.put(id, id);
        mPersonList.add(p);
    }
    
    /**
     * Either collection may be null and is then skipped. Each element goes through addFile or
     * addPerson, so repeats across calls and within one collection are dropped.
     */
    void merge(Collection fileList, Collection personList) {
        
        FileInstance fi;
        if (fileList != null) {
            Iterator it = fileList.iterator();
            while (it.hasNext()) {
                fi = (FileInstance)it.next();
                addFile(fi);
            }
        }
        
        Person person;
        if (personList != null) {
            Iterator it = personList.iterator();
            while (it.hasNext()) {
                person = (Person)it.next();
                addPerson(person);
            }
        }
        
    }
    
}
