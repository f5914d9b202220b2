/*
 * Carries one FileInstance in a public field, set by the constructor.
 */
package com.obnetia.event;

import com.obnetia.sixdegrees.nouns.FileInstance;

public class ResolveFileNoun extends BaseEvent {

    public ResolveFileNoun(Object o, FileInstance fileNoun) {
		super(o);
		mFileNoun = fileNoun;
	}

    public FileInstance mFileNoun = null;
}
