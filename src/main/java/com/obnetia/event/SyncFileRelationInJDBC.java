/*
 * Holds two FileInstances and a relation name as public fields, filled by the constructor.
 */
package com.obnetia.event;

import com.obnetia.sixdegrees.nouns.FileInstance;

public class SyncFileRelationInJDBC extends BaseEvent {

	public SyncFileRelationInJDBC(Object o, FileInstance source, FileInstance target, String relationName)
	{
		super(o);
		// The FileInstance called source here is separate from the event source o.
		this.mSource = source;
		this.mTarget = target;
		this.mRelationName = relationName;
	}

	public FileInstance mSource = null;
	public FileInstance mTarget = null;
	public String mRelationName = null;
}
