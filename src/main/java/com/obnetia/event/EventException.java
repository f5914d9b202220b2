package com.obnetia.event;

import com.obnetia.SixDegreesException;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Priority;

/**
 * An actual exception thrown by the EventManager.fireEvent method.  It is
 * possible that more than one exception occurred within the event processing
 * and so this will be thrown if that occurs.  The exceptions that occurred
 * within the event processing can be retrieved via the
 * getEventExceptions method.
 */
public class EventException extends SixDegreesException {
    private LinkedList mExceptions =
            new LinkedList();

    /**
     * The constructor for EventException objects.
     *
     * @param msg The message to go along with this exception
     */
    public EventException(String msg) {
        // No cause; the individual failures are held in mExceptions.
        super(msg, null);
    }

    /**
     * Adds the given exception to the list of exceptions
     */
    public void addException(SixDegreesException ex) {
        mExceptions.add(ex);
    }

    /**
     * Return an iterator that contains a list of exceptions that occurred
     * within the realm of this particular event.
     */
    public Iterator getEventExceptions() {
        return mExceptions.iterator();
    }

    /**
     * Return the most severe error that occurred within this event.
     */
    public SixDegreesException getMostSevereError() {
        SixDegreesException result = null;
        Iterator itor = getEventExceptions();
        while (itor.hasNext()) {
            SixDegreesException ex = (SixDegreesException) itor.next();
            // Strict greater-than keeps the earliest of equally severe exceptions. Returns null
            // when none were added.
            if (result == null || ex.getSeverity() > result.getSeverity()) {
                result = ex;
            }
        }
        return result;
    }

    /**
     * Logs at most once per instance. Later calls return at once, so logging the same exception
     * again further up adds no duplicate output.
     */
    public void logException(Priority level, String otherDescription) {
        if (mBeenLogged) {
            return;
        }
        SixDegreesException.mLog.info(new StringBuffer("----- Event Exception: ").append(getMessage()).toString());

        Iterator itor = getEventExceptions();
        while (itor.hasNext()) {
            ((SixDegreesException) itor.next()).logException(level, "Event Exception");
        }

        SixDegreesException.mLog.info(new StringBuffer("----- End Event Exception: ").append(getMessage()).toString());
        mBeenLogged = true;
    }
}
