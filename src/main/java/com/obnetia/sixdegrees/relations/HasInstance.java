package com.obnetia.sixdegrees.relations;

/**
 * An instance of the class "HasInstance" is a Relation.  It is a relationship between a sixDegrees Bill.Document Noun object,
 * and an instance of a sixDegrees Bill.Document Noun object.
 */
public class HasInstance extends BaseRelation
{
/**
* Constructor
**/

	public HasInstance(){};
};
