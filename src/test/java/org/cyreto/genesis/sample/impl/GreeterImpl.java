/*
 * Implements the greeting interface by always returning the fixed word hello.
 */
package org.cyreto.genesis.sample.impl;

import org.cyreto.genesis.sample.Greeter;

public class GreeterImpl implements Greeter {

	@Override
	public String greet() {
		return "hello";
	}

}
