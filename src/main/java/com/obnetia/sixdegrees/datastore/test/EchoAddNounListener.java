package com.obnetia.sixdegrees.datastore.test;

import com.obnetia.event.AddEvent;
import com.obnetia.event.BaseListener;

import java.util.HashMap;

import org.apache.log4j.Category;

public class EchoAddNounListener implements BaseListener {

    // category for dumping out to console.
    static Category mLog = Category.getInstance(EchoAddNounListener.echoAddNounListenerClass != null ? EchoAddNounListener.echoAddNounListenerClass : (EchoAddNounListener.echoAddNounListenerClass = gClass("com.obnetia.sixdegrees.datastore.test.EchoAddNounListener")));
    static final int mInterval = 100;

    private HashMap mNounTypes = new HashMap();
    
    public EchoAddNounListener() {
    }
    
    public void doEvent(AddEvent aEvent) {
        // get the noun
        if (mNounTypes.containsKey(aEvent.mNounToAdd.getType())) {
            // the type entry exists...
            AddTableElement elem = (AddTableElement) mNounTypes.get(aEvent.mNounToAdd.getType());
            elem.mCount++;

            // if we've hit intervals on the counter, let's not log each one
            if (((elem.mCount) % mInterval) == 0 ) {
                mLog.debug(Integer.toString(elem.mCount) + " Nouns of type " + aEvent.mNounToAdd.getClass());
            }
        } else {
            // this is the first of this type, let's add it to the list
            AddTableElement elem = new AddTableElement();
            elem.mCount = 1;
            mLog.info("Added First Noun of type: " + aEvent.mNounToAdd.getClass());
            mNounTypes.put(aEvent.mNounToAdd.getType(), elem);
        }
    }

    static Class echoAddNounListenerClass;
    
 /**
     * helper method to circumvent checked exception
     *
     * @param name a <code>String</code> value
     * @return a <code>Class</code> value
     */
    static Class gClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfex) {
            throw new NoClassDefFoundError(cnfex.getMessage());
        }
    }

    public int getPriority(Class c) {
        return 0;
    }
}
