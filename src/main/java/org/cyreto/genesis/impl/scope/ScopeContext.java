/*
 * Holds, per thread, a map from injected class to Supplier that exists only between enter and
 * exit. get lazily stores a scoped copy of an unscoped supplier, so each class yields one instance
 * per block per thread. seed stores a fixed value instead. Both throw unless enter has run on the
 * calling thread.
 */
package org.cyreto.genesis.impl.scope;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.cyreto.genesis.ImplementationClassProcessor;
import org.cyreto.genesis.impl.Supplier;

public class ScopeContext {

	private final ThreadLocal<Map<Class<?>, Supplier<?>>> suppliers = new ThreadLocal<>();
	private Set<ImplementationClassProcessor> implementationClassProcessors;

	/**
	 * Blocks do not nest on one thread: a second enter before exit throws.
	 */
	public void enter() {
		if (suppliers.get() != null) {
			throw new RuntimeException("A scoping block is already in progress");
		}
		suppliers.set(new HashMap<>());
	}

	/**
	 * Removing the thread-local drops every scoped instance of the block, so the next enter starts
	 * empty.
	 */
	public void exit() {
		if (suppliers.get() == null) {
			throw new RuntimeException("No scoping block in progress");
		}
		suppliers.remove();
	}

	@SuppressWarnings("unchecked")
	public <T> Supplier<T> get(Class<T> injectedClass, Supplier<T> unscoped, Set<ImplementationClassProcessor> implementationClassProcessors) {
		Map<Class<?>, Supplier<?>> scopedSuppliersMap = getScopedSuppliersMap(injectedClass);
		Supplier<T> scopedSupplier = (Supplier<T>)scopedSuppliersMap.get(injectedClass);
		if (scopedSupplier == null) {
			scopedSupplier = new Supplier<T>(unscoped,true);
			scopedSupplier.setImplementationClassProcessors(implementationClassProcessors);
			scopedSuppliersMap.put(injectedClass, scopedSupplier);
		}
		return scopedSupplier;
	}

	@SuppressWarnings("unchecked")
	public <T> void seed(Class<? super T> injectedClass, T value) {
        Map<Class<?>, Supplier<?>> scopedObjects = getScopedSuppliersMap(injectedClass);
        if (scopedObjects.containsKey(injectedClass)) {
            throw new RuntimeException(
                    "A value for the key "+injectedClass.getCanonicalName()+" was already seeded in this scope: '" + scopedObjects.get(injectedClass) + "'");
        } else {
            scopedObjects.put(injectedClass, new Supplier<T>((Class<T>)injectedClass, (Class<? extends T>)value.getClass(), value, null, NoScope.class));
        }
	}

	protected <T> Map<Class<?>, Supplier<?>> getScopedSuppliersMap(Class<?> injectedClass) {
		Map<Class<?>, Supplier<?>> scopedSuppliersMap = suppliers.get();
		if (scopedSuppliersMap == null) {
			throw new RuntimeException("Cannot access " + injectedClass + " outside of a scoping block");
		}
		return scopedSuppliersMap;
	}
}
