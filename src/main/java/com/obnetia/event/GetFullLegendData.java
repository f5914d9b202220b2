/*
 * Carries a source noun in, set after construction, and a FullLegendData result out.
 */
package com.obnetia.event;

import com.obnetia.sixdegrees.datastore.FullLegendData;
import com.obnetia.sixdegrees.nouns.BaseNoun;

public class GetFullLegendData extends BaseEvent {

    protected BaseNoun mInSourceNoun = null;
    private FullLegendData mOutFullLegendData = null;
    
    /**
     * Constructs a GetFullLegendData object.
     * @param source The object on which the Event initially occurred.
     */
    
    public GetFullLegendData(Object source) 
    {
	super(source);
	
    }
    public BaseNoun getInSourceNoun() {
	return mInSourceNoun;
    }
    public FullLegendData getOutFullLegendData() {
	// Built on the first call and reused after that, so a handler and the sender get the same
	// instance: the handler fills it and the sender reads it.
	if( mOutFullLegendData == null )
		mOutFullLegendData = new FullLegendData();
	return mOutFullLegendData;
    }
    public void setInSourceNoun(BaseNoun mInSourceNoun) {
	this.mInSourceNoun = mInSourceNoun;
    }
    
}
