/*
 * Carries a session ID in and a FullLegendData out.
 */
package com.obnetia.event;

import com.obnetia.sixdegrees.datastore.FullLegendData;

/**
 * An event used to get additional legend data for a session.
 * 
*/
public class MoreLegendData extends BaseEvent {


    public MoreLegendData(Object source, String sessionID) {
	super(source);
	
	this.mInSessionID = sessionID;
	
    }
    
    public String getInSessionID() {
		return mInSessionID;
	}
    
    public FullLegendData getOutFullLegendData() {
    	// Created on the first call and reused after that, so the handler that fills it and the
    	// sender that reads it share one instance.
    	if( mOutFullLegendData == null )
    		mOutFullLegendData = new FullLegendData();
    	return mOutFullLegendData;
    }

    protected String mInSessionID = null;
    private FullLegendData mOutFullLegendData = null;
}
