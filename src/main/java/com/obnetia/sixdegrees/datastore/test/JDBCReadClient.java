/*
 * A worker thread for a store test. In its constructor it registers its own DataStore with a
 * shared event manager. In run it asks for full legend data about a file noun named
 * UserPersonas.doc, logs how many messages, files and people came back, and then removes its
 * DataStore as a listener.
 */
package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.event.EventException;
import com.obnetia.event.EventManager;
import com.obnetia.event.GetFullLegendData;
import com.obnetia.sixdegrees.datastore.DataStore;
import com.obnetia.sixdegrees.datastore.DataStoreException;
import com.obnetia.sixdegrees.datastore.FullLegendData;
import com.obnetia.sixdegrees.nouns.BaseNoun;
import com.obnetia.sixdegrees.nouns.FileInstance;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Category;

class JDBCReadClient extends Thread {

	static Category mLog = Category.getInstance("com.obnetia.sixdegrees.datastore.JDBCReadClient");
	static Category mTiming = Category.getInstance("timing");
	static final boolean VERBOSE = false;

 	EventManager mEvtMgr = null;
 	DataStore mStore = null;

	/**
	 * If the DataStore cannot be built, the error is logged and mStore stays null. run still fires
	 * its event afterwards.
	 */
	public JDBCReadClient(String name, EventManager evtMgr) {
		super(name);
		this.mEvtMgr = evtMgr;
		
		try {
		 	mStore = new DataStore();
		 	mEvtMgr.addEventListener(mStore);
		} catch (DataStoreException dse) {
			mLog.error("DataStoreException creating datastore: ", dse);		
		}
	}


	private static void printResults(Vector results) {
		Enumeration e = results.elements();
		while(e.hasMoreElements()) {
			BaseNoun noun = (BaseNoun) e.nextElement();
			NounDumper.dumpNoun(noun);
		}
		
	}

	public void run() {

		// Only the name is set on this file noun. It serves as the source noun for the legend
		// query.
		FileInstance bu = new FileInstance();
		bu.setName("UserPersonas.doc");
		GetFullLegendData getFull = new GetFullLegendData(this);
		getFull.setInSourceNoun(bu);
		try {
			mEvtMgr.fireEvent(getFull);
		} catch (EventException e) {
			// A failure here is only logged. The code below then reads the event's output anyway.
			e.logException("MultiThreadStoreTest problem");
		}
		
		FullLegendData results = getFull.getOutFullLegendData();
		mLog.info(new StringBuffer(String.valueOf(results.getMessageList().size())).append(" Messages about UserPersonas.doc").toString());
		mLog.info(new StringBuffer(String.valueOf(results.getFileList().size())).append(" Files for UserPersonas.doc").toString());
		mLog.info(new StringBuffer(String.valueOf(results.getPersonList().size())).append(" People for UserPersonas.doc").toString());

		mEvtMgr.removeEventListener(mStore);

	}

}
