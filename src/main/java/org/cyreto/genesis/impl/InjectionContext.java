package org.cyreto.genesis.impl;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * State of one top-level injection request: the classes under construction and, by identity,
 * every object created or injected with the objects injected into it.
 */
public class InjectionContext {

	/**
	 * Classes under construction, innermost last.
	 */
	final Stack<Class<?>> creationStack = new Stack<Class<?>>();

	/**
	 * Keyed by identity, so equal but distinct objects stay separate entries.
	 */
	final Map<Object, Set<Object>> createdInstances = new IdentityHashMap<Object, Set<Object>>();

	public void putInjectedObject(Object instance, Object injected) {
		Set<Object> injectedObjects = createdInstances.get(instance);
		if (injectedObjects == null) {
			// Adding the same object twice keeps one entry.
			injectedObjects = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
			createdInstances.put(instance, injectedObjects);
		}
		injectedObjects.add(injected);
	}

	public void putInjectedObjects(Object instance, Object[] injected) {
		for (Object injectedObject : injected) {
			putInjectedObject(instance, injectedObject);
		}
	}

}
