package com.obnetia.sixdegrees.relations;

/**
 * An instance of the class "HasLinkedInclusion" is a Relation which represents a link relationship between the linker
 * ( e.g. a Bill.Document Noun object ), and the object being linked to ( e.g. a document, Conversation, Bill.Document Noun 
 * object, etc. )
 */
public class HasLinkedInclusion extends BaseRelation
{
/**
* Constructor
**/

	public HasLinkedInclusion(){};
};
