package com.obnetia.event;

import com.obnetia.sixdegrees.nouns.FileInstance;

import java.io.File;

public class InstantiateFile extends BaseEvent
{
	public InstantiateFile(Object o)
	{
		super(o);
	}
	/**
	 * The caller sets mInFileInstance; mOutFile stays null until a handler sets it.
	 */
	public FileInstance mInFileInstance;  // Input a FileInstance
	public File mOutFile;  // Output the java.io.File wrapped in FileInstance
}
