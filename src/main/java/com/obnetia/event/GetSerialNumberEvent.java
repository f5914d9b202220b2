/*
 * Carries a serial number string out, which stays null until a handler calls setSerialNumber.
 */
package com.obnetia.event;

public class GetSerialNumberEvent extends BaseEvent {

	/**
	 * serial number string.
	 * 
	 */
	private String mSerialNumber;
	
	public GetSerialNumberEvent(Object o) 
	{
			super(o);
	}

	 public String getSerialNumber() {
		    return mSerialNumber;
	    }

	 public void setSerialNumber(String ploginName) {
		    mSerialNumber = ploginName;
	    }
}
