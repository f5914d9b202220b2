package com.obnetia.sixdegrees.relations;

/**
 * An instance of the class "HasDocument" is a Relation.  It represents a relation between a sixDegrees Bill.Document Noun object,
 * and another noun, such as a "SD_Document" Noun or Conversation Noun object.
 */
public class HasDocument extends BaseRelation
{
/**
* Constructor
**/

	public HasDocument(){};
};
