package com.obnetia.sixdegrees.relations;

/**
 * An instance of the class "HasRendition" is a Relation.  It represents a relation between a sixDegrees Bill.Document Noun object,
 * and a single rendition entity, which is an instance of a sixDegrees SD_Document Noun object.
 */
public class HasRendition extends BaseRelation
{
/**
* Constructor
**/

	public HasRendition(){};
};
