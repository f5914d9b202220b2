package com.obnetia.sixdegrees.relations;

/**
 * An instance of the class "HasRecipient" is a Relation.  It represents a relation between a sixDegrees Bill.Document Noun object,
 * and a single Recipient of the Bill.
 */
public class HasRecipient extends BaseRelation
{
/**
* Constructor
**/

	public HasRecipient(){};
};
