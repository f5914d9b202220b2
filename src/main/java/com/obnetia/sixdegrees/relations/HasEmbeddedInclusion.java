package com.obnetia.sixdegrees.relations;

/**
 * An instance of the class "HasEmbeddedInclusion" is a Relation.  It represents an embedded object relationship between an ( embedder )
 * instance of a sixDegrees Bill.Document Noun object, and the embeddee ( e.g. a sixDegrees SD_Document or Conversation Noun object )
 */
public class HasEmbeddedInclusion extends BaseRelation
{
/**
* Constructor
**/

	public HasEmbeddedInclusion(){};
};
