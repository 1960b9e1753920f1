/*
 * Callback Provider runs on each newly created instance after member injection.
 */
package org.cyreto.provenience;

public interface Initializeable {

	void initialize();
}
