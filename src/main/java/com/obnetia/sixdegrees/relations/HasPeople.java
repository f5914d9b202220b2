package com.obnetia.sixdegrees.relations;

/**
 * An instance of the class "HasPeople" is a Relation.  It represents a relation between a sixDegrees Bill.Document Noun object,
 * and a single generic Person entity that can originate, use in a meeting to respond to, receive, or process the object.
 */
public class HasPeople extends BaseRelation
{
/**
* Constructor
**/

	public HasPeople(){};
};
