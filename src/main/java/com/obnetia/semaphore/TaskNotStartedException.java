/*
 * SixDegreesException subtype that waitForTask throws when no task was started; both constructors
 * just pass their arguments to the parent.
 */
package com.obnetia.semaphore;

import com.obnetia.SixDegreesException;

public class TaskNotStartedException extends SixDegreesException
{
	public TaskNotStartedException(String packageName, Exception ex)
	{
		super(packageName, ex);
	}

	public TaskNotStartedException(String packageName, String packagePropertyName, String packagePropertyValue)
	{
		super(packageName, packagePropertyName, packagePropertyValue);
	}
}
