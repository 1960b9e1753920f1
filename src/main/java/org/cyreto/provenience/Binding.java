/*
 * Holds, for one key class, an implementation class set by to or a ready instance set by
 * toInstance; Injector reads both when it first needs that key.
 */
package org.cyreto.provenience;

public class Binding<T> {

	protected final Class<T> singletonClass;

	protected Class<? extends T> implementationClass;

	protected T instance;

	public Binding(Class<T> singletonClass) {
		super();
		this.singletonClass = singletonClass;
	}

	/**
	 * Returns this, so toInstance can follow in the same chain.
	 */
	public Binding<T> to(Class<? extends T> implementationClass) {

		this.implementationClass = implementationClass;

		return this;
	}

	public void toInstance(T instance) {

		this.instance = instance;

	}

	public T getInstance() {

		return this.instance;
	}
}
