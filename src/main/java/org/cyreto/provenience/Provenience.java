/*
 * Static entry point that builds an Injector from given modules.
 */
package org.cyreto.provenience;

public class Provenience {

	public synchronized static Injector setup(Module... modules) {

		return new Injector(modules);
	}
}
