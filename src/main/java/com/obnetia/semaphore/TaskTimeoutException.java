/*
 * SixDegreesException subtype that waitForTask throws when the task does not finish in time; both
 * constructors only delegate to the parent.
 */
package com.obnetia.semaphore;

import com.obnetia.SixDegreesException;

public class TaskTimeoutException extends SixDegreesException
{
	public TaskTimeoutException(String packageName, Exception ex)
	{
		super(packageName, ex);
	}

	public TaskTimeoutException(String packageName, String packagePropertyName, String packagePropertyValue)
	{
		super(packageName, packagePropertyName, packagePropertyValue);
	}
}
