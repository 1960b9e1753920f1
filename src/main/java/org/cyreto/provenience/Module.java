package org.cyreto.provenience;

import java.util.Map;

/**
 * Fills its bindings when the injector calls configure.
 */
public interface Module {

	void configure();

	/**
	 * Keyed by the requested type; filled during configure.
	 */
	Map<Class<?>, Binding<?>> getBindings();
}
