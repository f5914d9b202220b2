/*
 * Small counter holder whose count starts at one when created.
 */
package com.obnetia.sixdegrees.datastore.test;

class AddTableElement
{
	int mCount;
	
	AddTableElement()
	{
		mCount = 1;
	}
}
