package com.obnetia.sixdegrees.relations;

/**
 * An instance of the class "HasSender" is a Relation.  It represents a relation between a sixDegrees Bill.Document Noun object,
 * and a single sender of the Bill.
 */
public class HasSender extends BaseRelation
{
/**
* Constructor
**/

	public HasSender(){};
};
