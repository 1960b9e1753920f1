/*
 * Builds instances of one requested class and, when the implementation carries @Singleton, keeps
 * the first one. getInstance returns a held instance if there is one. Otherwise it pushes the
 * class onto the creation stack and constructs the object with arguments from the injector. It
 * then pops the stack, injects members and calls initialize. An instance handed in at construction
 * is returned as it is on every call, with no member injection.
 */
package org.cyreto.provenience;

import java.lang.reflect.Constructor;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

public class Provider<T> {

	protected final Class<T> injectedClass;

	protected Class<? extends T> implementationClass;

	protected boolean singleton;

	protected T instance;

	@SuppressWarnings("unchecked")
	public Provider(T instance) {

		// The instance's runtime class serves as both key and implementation; Injector uses this
		// for itself.
		this((Class<T>) instance.getClass(), (Class<T>) instance.getClass(), instance);
	}

	@SuppressWarnings("unchecked")
	public Provider(Class<T> injectedClass, Class<? extends T> implementationClass, Object instance) {

		this.injectedClass = injectedClass;
		this.instance = (T) instance;

		if (instance != null) {

			this.implementationClass = (Class<? extends T>) instance.getClass();

		} else {

			this.implementationClass = implementationClass;
		}

		// The singleton flag comes from the implementationClass argument's @Singleton annotation
		// and stays false when that argument is null.
		if (implementationClass != null) {

			this.singleton = implementationClass.isAnnotationPresent(Singleton.class);

		}
	}

	public Object getInstance(Injector injector, Stack<Class<?>> creationStack) {

		if (this.instance != null) {

			return this.instance;
		}

		creationStack.push(this.injectedClass);

		T newInstance = this.createInstance(injector, creationStack);

		// The singleton is cached before member injection and initialize, so a request made during
		// that injection gets this same object.
		if (this.singleton) {

			this.instance = newInstance;
		}

		// Popping before member injection means only constructor dependencies are checked for
		// cycles.
		creationStack.pop();

		injector.injectMembers(newInstance, newInstance.getClass(), creationStack);

		if (newInstance instanceof Initializeable) {

			((Initializeable) newInstance).initialize();

		}

		return newInstance;
	}

	public T createInstance(Injector injector, Stack<Class<?>> creationStack) {

		if (this.implementationClass == null) {

			throw new IllegalArgumentException("The implementation class must be defined");
		}

		try {

			Constructor<? extends T> constructor = this.getConstructor(this.implementationClass);

			if (constructor == null) {

				throw new RuntimeException("No suitable constructor found for injection");
			}

			constructor.setAccessible(true);

			if (constructor.getParameterCount() > 0) {

				Class<?>[] parameterTypes = constructor.getParameterTypes();

				Object[] initargs = new Object[parameterTypes.length];

				for (int i = 0; i < parameterTypes.length; i++) {

					// Passing the current stack lets a constructor cycle be detected.
					initargs[i] = injector.get(parameterTypes[i], creationStack);
				}

				return constructor.newInstance(initargs);
			}

			return constructor.newInstance();
		} catch (Exception e) {

			throw new RuntimeException("Can not create singleton for class '" + this.implementationClass.getCanonicalName() + "'", e);
		}
	}

	// Prefers a constructor annotated with @Inject, otherwise falls back to the no-arg one.
	@SuppressWarnings("unchecked")
	public Constructor<? extends T> getConstructor(Class<? extends T> implementationClass) {

		Constructor<?> noArgConstructor = null;

		// getDeclaredConstructors includes non-public constructors, which setAccessible in
		// createInstance makes callable; it returns them in no fixed order, so when several carry
		// @Inject the one chosen is not fixed. A null result makes createInstance throw.
		for (Constructor<?> candidate : implementationClass.getDeclaredConstructors()) {

			if (candidate.isAnnotationPresent(Inject.class)) {

				return (Constructor<? extends T>) candidate;
			}

			if (candidate.getParameterCount() == 0) {

				noArgConstructor = candidate;
			}
		}

		return (Constructor<? extends T>) noArgConstructor;
	}
}
