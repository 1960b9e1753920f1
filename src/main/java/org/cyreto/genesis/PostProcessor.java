package org.cyreto.genesis;

import java.util.Set;

/**
 * Visits each object created in a request, after the whole object graph is injected.
 */
public interface PostProcessor {

	/**
	 * injectedObjects holds, by identity, the objects injected into createdInstance.
	 */
	void process(Object createdInstance, Set<Object> injectedObjects);

}
