/*
 * Carries an input file name and a HashMap for results, both public fields used directly.
 */
package com.obnetia.event;

import java.util.HashMap;

public class GetFileNames extends BaseEvent {

    
    public String mInFileName  ;
    public HashMap mOutFiles = new HashMap();
    
    public GetFileNames(Object o) {
		super(o);

		mInFileName = null;
    }
	
}
