package org.cyreto.genesis;

/**
 * Collects modules and hands out an injector built from them.
 */
public interface InjectorFactory {

	void registerModules(Module... modules);

	/**
	 * A later registration yields a different injector, as the factory test checks.
	 */
	Injector getInjector();

}
