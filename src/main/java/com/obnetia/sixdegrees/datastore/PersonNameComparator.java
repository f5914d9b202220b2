package com.obnetia.sixdegrees.datastore;

import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.Person;

import java.util.Comparator;

/**
 * order persons based on their full names
 */

class PersonNameComparator implements Comparator
{
	
	/**
	 * compare two persons based on their full names
	 */
	public int compare(Object person1, Object person2)
	{
		// Both arguments must be Person or a ClassCastException is thrown. A null name on the
		// first person throws NullPointerException.
		BaseNoun P1=(Person)person1;
		BaseNoun P2=(Person)person2;
		
		return P1.getName().compareTo(P2.getName());
	}
	/**
	 * check if the given object is this comparator
	 */
	public boolean equals(Object obj)
	{
		return super.equals(obj);
	}
	
}
