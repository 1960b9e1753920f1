package org.cyreto.genesis;

import org.cyreto.genesis.impl.InjectionContext;

/**
 * May replace the implementation class before the first instance of it is created.
 */
public interface ImplementationClassProcessor {

	/**
	 * Returns the class to use; returning the argument keeps it.
	 */
	@SuppressWarnings("rawtypes")
	Class process(Class implementationClass, Injector injector, InjectionContext ctx);

}
