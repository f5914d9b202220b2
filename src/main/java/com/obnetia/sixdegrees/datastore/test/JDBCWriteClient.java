package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.TrollEvent;

import java.io.IOException;

import org.apache.log4j.Category;

/**
 *  JDBCWriteClient is a test thread that fires a TrollEvent at the Event
 *  Manager, with a ZipFileTroller attached when a zip file name is given,
 *  and logs the time taken to the "timing" category.
*/
 
/* package */ class JDBCWriteClient extends Thread {

	static Category mLog = Category.getInstance("com.obnetia.sixdegrees.datastore.JDBCClient");
	static Category mTiming = Category.getInstance("timing");


 	EventManager mEvtMgr = null;
 	ZipFileTroller mZipTroller = null;

	public JDBCWriteClient(String name, EventManager evtMgr, String zipFileName ) {
		
		super(name);
		this.mEvtMgr = evtMgr;
		try {
			// A null name means no troller is attached; the TrollEvent is still fired.
			if (zipFileName != null) {
			 	mZipTroller = new ZipFileTroller(zipFileName);
			 	mEvtMgr.addEventListener(mZipTroller);
			}
		} catch (IOException ioe) {
			mLog.error("Cannot read zip file", ioe);		
		}


	}

	public void run() {
		
		// The time covers the whole synchronous fireEvent, including a run that ends in a logged
		// exception.
		long start = System.currentTimeMillis();
		try {
			mEvtMgr.fireEvent(new TrollEvent(this));
		} catch (EventException e) {
			e.logException("MultiThreadStoreTest problem");
		}
		long end = System.currentTimeMillis();
		mTiming.info(new StringBuffer("Building Datastore: ").append(end - start).append(" ms.").toString());

		/* If we attached the zipTroller, detach it now */
		if (mEvtMgr != null && mZipTroller != null)
			mEvtMgr.removeEventListener(mZipTroller);

	}

}
