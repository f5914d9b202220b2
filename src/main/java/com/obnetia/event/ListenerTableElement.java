package com.obnetia.event;

import java.lang.reflect.Method;

/**
 * Holds an EventListener, the Event class this Listener can 
 * be notified about and the method to call when such an Event happens.
 * 
 */

class ListenerTableElement 
{
	/**
	 * Package-private fields; one element pairs one listener with one event class and one method.
	 */
	BaseListener mEventListener;
	Class mEventClass;
	Method mListenerMethod;
}
