/*
 * Declares one method that returns a greeting as a string.
 */
package org.cyreto.genesis.sample;

public interface Greeter {

	String greet();

}
