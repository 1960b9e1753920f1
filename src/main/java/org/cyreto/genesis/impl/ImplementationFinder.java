package org.cyreto.genesis.impl;

/**
 * Finds the implementation class of an injected class, or returns null when it finds none.
 */
public interface ImplementationFinder {

	<T> Class<? extends T> find(ClassLoader classLoader, Class<T> injectedClass);

}
