/*
 * Concrete injector that hands its modules unchanged to AbstractInjector.
 */
package org.cyreto.genesis.impl;

import org.cyreto.genesis.Module;

public class DefaultInjector extends AbstractInjector {

	public DefaultInjector(Module ... modules) {
		super(modules);
	}

}
