/*
 * Base for implementation finders, holding the ReflectionHelper that the injector sets on each
 * finder during setup.
 */
package org.cyreto.genesis.impl;

import org.cyreto.common.helper.ReflectionHelper;

public abstract class AbstractImplementationFinder implements ImplementationFinder {

	protected ReflectionHelper reflectionHelper;

	public void setReflectionHelper(ReflectionHelper reflectionHelper) {
		this.reflectionHelper = reflectionHelper;
	}

}
