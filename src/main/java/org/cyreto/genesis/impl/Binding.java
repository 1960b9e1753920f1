package org.cyreto.genesis.impl;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

/**
 * Module-side description of how one requested type is resolved: an implementation class or a
 * fixed instance, a scope, and the bindings for qualified injection points.
 */
public class Binding<T> {

	/**
	 * The requested type; the qualified sub-bindings share it.
	 */
	protected final Class<T> singletonClass;

	protected Class<? extends T> implementationClass;

	protected T instance;

	protected Class<?> scope;

	/**
	 * Both maps stay null until a qualified binding is first asked for.
	 */
	protected Map<Annotation, Binding<T>> annotationBindings;

	protected Map<Class<? extends Annotation>, Binding<T>> annotationClassBindings;

	public Binding(Class<T> singletonClass) {
		this.singletonClass = singletonClass;
	}

	public Binding<T> to(Class<? extends T> implementationClass) {
		this.implementationClass = implementationClass;
		return this;
	}

	/**
	 * A non-null instance takes precedence over the implementation class.
	 */
	public void toInstance(T instance) {
		this.instance = instance;
	}

	public T getInstance() {
		return this.instance;
	}

	public Binding<T> in(Class<?> scope) {
		this.scope = scope;
		return this;
	}

	public Class<?> getScope() {
		return this.scope;
	}

	/**
	 * Returns the binding for injection points carrying an equal qualifier annotation.
	 */
	public Binding<T> annotatedWith(Annotation annotation) {
		if (annotationBindings == null) {
			annotationBindings = new HashMap<>();
		}
		// An equal annotation returns the same binding each time, so configuration can keep adding
		// to it.
		return annotationBindings.computeIfAbsent(annotation, key -> new Binding<T>(singletonClass));
	}

	/**
	 * Returns the binding for injection points carrying any qualifier of the given type.
	 */
	public Binding<T> annotatedWith(Class<? extends Annotation> annotationClass) {
		if (annotationClassBindings == null) {
			annotationClassBindings = new HashMap<>();
		}
		// Keyed by annotation type, so the qualifier's member values play no part here.
		return annotationClassBindings.computeIfAbsent(annotationClass, key -> new Binding<T>(singletonClass));
	}

}
