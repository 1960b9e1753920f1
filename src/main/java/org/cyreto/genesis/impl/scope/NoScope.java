/*
 * Marker scope value that tells Supplier to stay unscoped without reading annotations.
 */
package org.cyreto.genesis.impl.scope;

public interface NoScope {
}
