/*
 * Comparator that orders FileInstance objects by their HowRelated.tmp string property, ascending,
 * and puts files without that property after all files that have it.
 */
package com.obnetia.sixdegrees.datastore;

import com.obnetia.sixdegrees.nouns.FileInstance;

import java.util.Comparator;

//**********************************************************************/
class FileHowRelatedComparator implements Comparator
//**********************************************************************/
{
    public int compare(Object o1, Object o2)
    {
        FileInstance a1 = (FileInstance)o1;
        FileInstance a2 = (FileInstance)o2;
        
        String relation1 = (String)a1.getProperty("HowRelated.tmp");
        String relation2 = (String)a2.getProperty("HowRelated.tmp");
        // For relations "b", null and "a", the sorted order is "a", "b", null; two files that both
        // lack the property compare as equal.
        if (relation1 == null && relation2 == null)
            return 0;
        if (relation1 == null)
            return 1;
        if (relation2 == null)
            return -1;
        // Uses String.compareTo, so the order is case-sensitive, with uppercase letters before
        // lowercase.
        return relation1.compareTo(relation2);
    }

    public boolean equals(Object o)
    {
        // Delegates to Object.equals, which compares identity.
        return super.equals(o);
    }
    
}
