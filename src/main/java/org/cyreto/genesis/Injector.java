package org.cyreto.genesis;

/**
 * Resolves objects and their implementation classes from the configured modules.
 */
public interface Injector {

	/**
	 * Fills the injection points of an object the caller already created.
	 */
	void injectMembers(Object instance);

	<T> T getInstance(Class<T> instanceClass);

	<T> T getInstance(String className);

	<T> Class<? extends T> getImplementationClass(Class<T> injectedClass);

	<T> Class<? extends T> getImplementationClass(String className);

}
