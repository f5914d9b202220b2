/*
 * Carries a legend noun out, which is null until a handler calls setLegendNoun and the sender then
 * reads it.
 */
package com.obnetia.event;

import com.obnetia.sixdegrees.nouns.BaseNoun;

public class GetInitialLegendNoun extends BaseEvent {

	private BaseNoun mLegendNoun;

	public GetInitialLegendNoun(Object o) {
		super(o);
	}

	public BaseNoun getLegendNoun() {
		return mLegendNoun;
	}

	public void setLegendNoun(BaseNoun legendNoun) {
		this.mLegendNoun = legendNoun;
	}
}
