/*
 * Routes events to listeners found by reflection: each public one-argument doEvent method of a
 * registered listener becomes a table entry keyed by its parameter class and ordered by descending
 * priority. fireEvent calls every entry whose class matches the event, collects the exceptions
 * that listeners throw and raises them together as one EventException. Adding or removing a
 * listener while any fireEvent is running is queued and applied when the outermost fire finishes,
 * so the vectors are never changed while they are being enumerated. A single instance is created
 * lazily by getEventManagerSingleton.
 */
package com.obnetia.event;

import com.obnetia.SixDegreesException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * The event manager holds onto all of the event listeners
 */
public class EventManager {
    /**
     * Private, so the only instance comes from getEventManagerSingleton.
     */
    private EventManager() {
        mSingleton = this;
        mListeners = new HashMap();
        mRegisteredListeners = new HashMap();
    }

    public void addEventListener(BaseListener listener
            )
            throws
            IllegalArgumentException,
            EventManagerRuntimeException {
        // While events are firing the change is deferred; queuing an add also cancels a pending
        // removal of the same listener.
        if (mFireCount > 0) {
            if (!mToBeRemoved.remove(listener))
                mToBeAdded.add(listener);
            return;
        }
        if (listener == null) {
            throw new NullPointerException("Listener cannot be null");
        }
        // Registering the same listener twice is an error; the check uses the listener's equals
        // and hashCode.
        if (mRegisteredListeners.containsKey(listener)) {
            throw new EventManagerRuntimeException(
                    new StringBuffer("Listener registered twice: ").append(listener.getClass().getName()).toString());
        }

        // Recorded before the reflective scan so that the rollback in the catch below removes it
        // again along with any entries already added.
        mRegisteredListeners.put(listener, listener);

        try {
            // getMethods() only returns public methods

            Method[] methods = listener.getClass().getMethods();
            // Reflective calls on methods of a non-public class would fail, so such listeners are
            // rejected outright.
            if (!Modifier.isPublic(listener.getClass().getModifiers())) {
                throw new IllegalArgumentException(
                        new StringBuffer(listener.getClass().getName()).append(" Is not public").toString());
            }
            for (int x = 0; x < methods.length; x++) {
                Method m = methods[x];
                // Each doEvent overload gets its own entry keyed by its parameter type; a listener
                // with no doEvent is registered but never receives events.
                if ("doEvent".equals(m.getName())) {
                    Class[] args2 = m.getParameterTypes();
                    if (args2.length != 1 ||
                            !Modifier.isPublic(m.getModifiers())) {
                        throw new IllegalArgumentException(
                                new StringBuffer("doEvent() should have one and only one argument: ").append(m.toString()).toString());
                    }
                    if (!"void".equals(m.getReturnType().getName())) {
                        throw new IllegalArgumentException(
                                new StringBuffer("doEvent must return void: ").append(m.toString()).toString());
                    }
                    ListenerTableElement lte = new ListenerTableElement();
                    lte.mEventListener = listener;
                    lte.mEventClass = args2[0];
                    lte.mListenerMethod = m;
                    addListenerToTable(lte);
                }
            }
        } catch (IllegalArgumentException ex) {
            removeEventListener(listener); // takes back the registration and any handlers already in the table
            throw ex;
        }
    }

    /**
     * Inserts before the first existing entry whose priority is lower or equal. Example: existing
     * priorities [30000, 0, -30000] and a new 0 give index 1, so among equal priorities the latest
     * registered listener runs first.
     */
    private void addListenerToTable(ListenerTableElement lte) {
        Vector vec = (Vector) mListeners.get(lte.mEventClass);
        boolean needToAddKey = false;
        if (vec == null) {
            needToAddKey = true;
            vec = new Vector();
        }

        // find where we need to add the thing to the vector
        int priority = lte.mEventListener.getPriority(lte.mEventClass);
        int x = 0;
        for (x = 0; x < vec.size(); x++) {
            int priority2 = ((ListenerTableElement) vec.elementAt(x)).
                    mEventListener.getPriority(lte.mEventClass);

            if (priority >= priority2) {
                break;
            }
        }

        // this is where it gets inserted
        vec.insertElementAt(lte,
                x);

        // Only a newly created vector must be added to the map; an existing one was changed in
        // place.
        if (needToAddKey) {
            mListeners.put(lte.mEventClass,
                    vec);
        }
    }


    /**
     * Actually fires the event to any listeners.  This function call will
     * not return until after all of the listeners have had a chance
     * to process the event.  If one or more errors occur within the
     * listeners, then a EventException will be thrown.
     *
     * @throws NullPointerException if the event param is null.
     * @throws EventException if an exception occurs within one or more listeners
     *      while it is handling the event
     */
    public void fireEvent(BaseEvent event) throws EventException {
        Iterator itor;
        Throwable te = null;
        EventException se = null;

        if (event == null) {
            throw new NullPointerException();
        }
        // Counts nested fires, for example a listener that fires another event, so deferred
        // changes wait for the outermost call.
        mFireCount += 1;
        try {
            itor =
                    (mListeners.keySet()).iterator();

            while (itor.hasNext()) {
                Class eventClass = (Class) itor.next();

                // Matching uses isInstance, so a listener for a superclass such as BaseEvent gets
                // every subclass event; priority orders listeners only within one class's vector,
                // while the order between classes follows the HashMap.
                if (eventClass.isInstance(event)) {
                    Vector vec = (Vector) mListeners.get(eventClass);
                    Enumeration elements = vec.elements();
                    while (elements.hasMoreElements()) {
                        ListenerTableElement lte = (ListenerTableElement)
                                elements.nextElement();
                        try {
                            // Each listener still runs after an earlier one fails; failures are
                            // gathered and thrown together at the end.
                            lte.mListenerMethod.invoke(lte.mEventListener,
                                    new Object[]{event});
                        } catch (IllegalAccessException ex) {
                            mLog.error(
                                    new StringBuffer("Cannot call doEvent(").append(lte.mEventClass.getName()).append(")").toString(),
                                    ex);
                        } catch (IllegalArgumentException ex) {
                            mLog.error(
                                    new StringBuffer("doEvent(").append(lte.mEventClass.getName()).append(") incorrectly defined").toString(),
                                    ex);
                        } catch (InvocationTargetException ex) {
                            // the listener itself threw something
                            te = ex.getTargetException();
                            SixDegreesException ex2 = null;
                            // A SixDegreesException is kept as is, any other Exception is wrapped,
                            // and a non-Exception Throwable is logged and wrapped with the
                            // InvocationTargetException as its cause.
                            if (te instanceof SixDegreesException) {
                                ex2 = (SixDegreesException) te;
                            } else if (te instanceof Exception) {
                                ex2 = new SixDegreesException(
                                        "Uncaught Event Exception",
                                        (Exception) te);
                            } else {
                                mLog.error("Serious uncaught error", te);
                                ex2 = new SixDegreesException(
                                        "Uncaught Error",
                                        ex);
                            }
                            if (ex2 != null) {
                                if (se == null) {
                                    se = new EventException(
                                            new StringBuffer("Exception in fireEvent(").append(event.getClass().getName()).append(")").toString());
                                }
                                se.addException(ex2);
                            }
                        } catch (Exception ex) {
                            mLog.error(
                                    new StringBuffer("Uncaught Exception processing event: ").append(event.getClass().getName()).toString(),
                                    ex);
                        }
                    }
                }
            }
        } finally {
            // Deferred adds are applied before deferred removes, and each queued listener leaves
            // the queue even when applying it throws.
            mFireCount -= 1;
            if (mFireCount == 0) {
                if (mToBeAdded.size() > 0) {
                    itor = mToBeAdded.iterator();
                    while (itor.hasNext()) {
                        BaseListener l = (BaseListener) itor.next();
                        try {
                            // mFireCount is zero here, so this call takes the normal registration
                            // path rather than re-queuing.
                            addEventListener(l);
                        } catch (RuntimeException ex) {
                            mLog.error("Illegal argument exception with queued listener", ex);
                        } finally {
                            itor.remove();
                        }
                    }
                }

                if (mToBeRemoved.size() > 0) {
                    itor = mToBeRemoved.iterator();
                    while (itor.hasNext()) {
                        BaseListener l = (BaseListener) itor.next();
                        try {
                            removeEventListener(l);
                        } catch (IllegalArgumentException ex) {
                            mLog.error("Illegal argument exception with queued listener", ex);
                        } finally {
                            itor.remove();
                        }
                    }
                }
            }
        }

        // Thrown only after the finally block has applied the deferred changes.
        if (se != null) {
            throw se;
        }
    }

    /**
     * Creates the instance on first use; later calls return the same one.
     */
    public static EventManager getEventManagerSingleton()
            throws
            NoEventManagerException {
        if (mSingleton != null) {
            return mSingleton;
        }

        mSingleton = new EventManager();
        return mSingleton;
    }

    public void removeEventListener(BaseListener listener) {
        // While firing the removal is deferred, unless the listener is still waiting to be added,
        // in which case that pending add is simply cancelled.
        if (mFireCount > 0) {
            if (!mToBeAdded.remove(listener))
                mToBeRemoved.add(listener);
            return;
        }

        // this is certainly not the most efficient method to removing the
        // Event Listeners, but is totally workable
        Iterator lists =
                (mListeners.values()).iterator();
        while (lists.hasNext()) {
            Vector v = (Vector) lists.next();
            Iterator j = v.iterator();
            while (j.hasNext()) {
                ListenerTableElement lte = (ListenerTableElement) j.next();
                // Every entry of this listener is removed, across all event classes; a listener
                // that was never registered makes this a no-op, and vectors left empty stay in the
                // map.
                if (lte.mEventListener.equals(listener)) {
                    j.remove();
                }
            }
        }

        mRegisteredListeners.remove(listener);
    }

    /**
     * Event Class to Vector of ListenerTableElement, sorted by descending priority.
     */
    private HashMap mListeners;
    /**
     * Holds each registered listener as both key and value, used only for the duplicate check.
     */
    private HashMap mRegisteredListeners;
    /**
     * Depth of fireEvent calls in progress; non-zero means registry changes must be queued.
     */
    private int mFireCount = 0;
    /**
     * Listeners queued for registration until the outermost fireEvent finishes.
     */
    private LinkedList mToBeAdded = new LinkedList();
    /**
     * Listeners queued for removal until the outermost fireEvent finishes.
     */
    private LinkedList mToBeRemoved = new LinkedList();

    static Category mLog = Category.getInstance("com.obnetia.event");
    private static EventManager mSingleton = null;
}
