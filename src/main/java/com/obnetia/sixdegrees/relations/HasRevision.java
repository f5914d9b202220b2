package com.obnetia.sixdegrees.relations;

/**
 * An instance of the class "HasRevision" is a Relation.  It represents a relation between a sixDegrees Bill.Document Noun object,
 * and a revision of that object
 */
public class HasRevision extends BaseRelation
{
/**
* Constructor
**/

	public HasRevision(){};
};
