package com.obnetia.event;

import com.obnetia.agent.AgentManager;

import junit.framework.TestCase;

/** The event bus's own rules: registrations made while an event is dispatched, and its shared listeners. */
public class EventBusTest extends TestCase {

    /**
     * Counts the FileTrollingDoneEvents it receives.
     */
    public static class Counter implements BaseListener {
        public int mCount;
        public void doEvent(FileTrollingDoneEvent e) { mCount++; }
        public int getPriority(Class c) { return 0; }
    }

    /** On a TrollEvent it takes the counter off and on again, registers itself again and adds a late listener */
    public static class Registrar implements BaseListener {
        Counter mCounter, mLate;
        public void doEvent(TrollEvent e) throws Exception {
            EventManager em = EventManager.getEventManagerSingleton();
            // These calls change the listener list while a TrollEvent is being dispatched to it.
            em.removeEventListener(mCounter);
            em.addEventListener(mCounter);
            // This listener is already registered, so it is added twice.
            em.addEventListener(this);
            em.addEventListener(mLate);
        }
        public int getPriority(Class c) { return 0; }
    }

    /** A listener taken off and put back during a dispatch stays, and one added twice spoils no other. */
    public void testRegistrationsMadeDuringADispatch() throws Exception {
        EventManager em = EventManager.getEventManagerSingleton();
        Registrar r = new Registrar();
        r.mCounter = new Counter();
        r.mLate = new Counter();
        em.addEventListener(r.mCounter);
        em.addEventListener(r);
        em.fireEvent(new TrollEvent(this));
        em.fireEvent(new FileTrollingDoneEvent(this));
        // A listener removed and re-added during a dispatch still gets each later event exactly
        // once. A listener added during a dispatch gets the next event.
        assertEquals(1, r.mCounter.mCount);
        assertEquals(1, r.mLate.mCount);
    }

    /** The agent manager answers as long as one of its users is left, and stops with the last. */
    public void testAgentManagerListensUntilItsLastUserLeaves() throws Exception {
        // Two adds then one remove: the manager must still answer.
        AgentManager.addInstanceAsEventListener();
        AgentManager.addInstanceAsEventListener();
        AgentManager.removeInstanceAsEventListener();
        GetEmailAgents agents = new GetEmailAgents(this);
        EventManager.getEventManagerSingleton().fireEvent(agents);
        assertNotNull(agents.getUrls());
        AgentManager.removeInstanceAsEventListener();
        agents = new GetEmailAgents(this);
        EventManager.getEventManagerSingleton().fireEvent(agents);
        // Null URLs mean no listener answered GetEmailAgents.
        assertNull(agents.getUrls());
    }
}
