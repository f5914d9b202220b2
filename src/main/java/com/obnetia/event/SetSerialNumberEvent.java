/*
 * Carries a serial number in, given at construction, and setSerialNumber can replace it later.
 */
package com.obnetia.event;

public class SetSerialNumberEvent extends BaseEvent {

	/**
	 * serial number string.
	 * 
	 */
	private String mSerialNumber;
	
	public SetSerialNumberEvent(Object o, String serialNumber) 
	{
			super(o);
 
			mSerialNumber = serialNumber;
	}

	 public String getSerialNumber() {
		    return mSerialNumber;
	    }

	 public void setSerialNumber(String ploginName) {
		    mSerialNumber = ploginName;
	    }
}
