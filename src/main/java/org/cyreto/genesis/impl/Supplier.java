/*
 * Produces instances of one injected class for AbstractInjector. The implementation class and
 * scope are fixed at construction, and getInstance then returns a held instance or builds one
 * through a chosen constructor. Constructor arguments are resolved through the injector, and
 * members are injected afterwards. A Singleton scope keeps the first built instance in this
 * supplier, while any other scope hands the call to the injector's ScopeContext, which holds a
 * per-block scoped copy. Calls carrying a qualifier annotation go to the supplier registered for
 * that annotation or its type.
 */
package org.cyreto.genesis.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Scope;
import javax.inject.Singleton;

import org.cyreto.genesis.ImplementationClassProcessor;
import org.cyreto.genesis.impl.scope.NoScope;
import org.cyreto.genesis.impl.scope.ScopeContext;

public class Supplier<T> {

	protected final Class<T> injectedClass;
	protected Class<? extends T> implementationClass;
	/**
	 * Set after prepareImplementationClass first runs, so the processors rewrite the
	 * implementation class only once per supplier.
	 */
	protected boolean implementationClassPrepared;
	/**
	 * True only for a Singleton.class scope or a scoped copy; then the first built instance is
	 * kept in instance.
	 */
	protected boolean singleton;
	protected Class<?> scope;
	protected T instance;
	protected AbstractInjector injector;
	protected Map<Annotation, Supplier<T>> annotationProviders;
	protected Map<Class<? extends Annotation>, Supplier<T>> annotationClassProviders;
	private Set<ImplementationClassProcessor> implementationClassProcessors;

	/**
	 * Wraps an existing object: its runtime class is both injected and implementation class, and
	 * with no explicit scope the scope is read from that class's annotations.
	 */
	public Supplier(T instance) {
		this(
			(Class<T>)instance.getClass(),
			(Class<? extends T>)instance.getClass(),
			instance,
			null,
			null
		);
	}

	/**
	 * With scoped true the copy is marked singleton and gets no scope, so its getInstance builds
	 * once and caches instead of redirecting to a ScopeContext again; the prepared flag and
	 * processors are not copied.
	 */
	public Supplier(Supplier<T> supplier, boolean scoped) {
		this.injector = supplier.injector;
		this.injectedClass = supplier.injectedClass;
		this.instance = supplier.instance;
		this.implementationClass = supplier.implementationClass;
		if (scoped) {
			this.singleton = true;
		} else {
			this.singleton = supplier.singleton;
			this.scope = supplier.scope;
		}
	}

	/**
	 * The implementation class comes from the instance if given, else from the argument, else from
	 * the injector's lookup; an explicit scope wins over annotations, and NoScope.class means
	 * unscoped without reading them.
	 */
	public Supplier(Class<T> injectedClass, Class<? extends T> implementationClass, T instance, AbstractInjector injector, Class<?> scope) {
		this.injector = injector;
		this.injectedClass = injectedClass;
		this.instance = instance;
		if (instance != null) {
			this.implementationClass = (Class<? extends T>)instance.getClass();
		} else if (implementationClass != null) {
			this.implementationClass = implementationClass;
		} else {
			this.implementationClass = injector.getImplementationClass(injectedClass);
		}

		if (scope != null) {
			if (scope != NoScope.class)
				this.scope = scope;
		} else if (this.implementationClass != null) {
			this.scope = getScopeAnnotationType(this.implementationClass);
		}
		if (this.scope != null) {
			singleton = Singleton.class.equals(this.scope);
		}
	}

	/**
	 * Returns the type of the first class annotation that is itself annotated with Scope, or null
	 * when there is none.
	 */
	private Class<?> getScopeAnnotationType(Class<? extends T> implementationClass) {
		for (Annotation classAnnotation : implementationClass.getAnnotations()) {
			Class<?> annotationType = classAnnotation.annotationType();
			if (annotationType.isAnnotationPresent(Scope.class)) {
				return annotationType;
			}
		}
		return null;
	}

	public T getInstance(AbstractInjector injector, Annotation annotation, InjectionContext ctx) {
		// A qualifier is matched first by equal annotation (same type and attribute values), then
		// by annotation type alone; with no match the call fails even though this supplier could
		// build an unqualified instance.
		if (annotation != null) {
			if (annotationProviders != null) {
				Supplier<T> annotationProvider = annotationProviders.get(annotation);
				if (annotationProvider != null) {
					return annotationProvider.getInstance(injector, null, ctx);
				}
			}
			if (annotationClassProviders != null) {
				Supplier<T> annotationClassProvider = annotationClassProviders.get(annotation.annotationType());
				if (annotationClassProvider != null) {
					return annotationClassProvider.getInstance(injector, null, ctx);
				}
			}
			throw new RuntimeException("No binding found for annotation "+annotation.annotationType().getCanonicalName()+" (injected class: " + injectedClass.getCanonicalName() + " )");
		}
		// For a non-singleton scope the per-block copy builds and caches the instance;
		// ScopeContext throws when no block has been entered on this thread.
		if (scope != null && !singleton && injectedClass != null) {
			ScopeContext scopeContext = injector.getContext(scope);
			Supplier<T> scopedSupplier = scopeContext.get(injectedClass, this, implementationClassProcessors);
			return scopedSupplier.getInstance(injector, null, ctx);
		}

		if (this.instance != null) {
			return this.instance;
		} else {
			prepareImplementationClass(ctx);

			// The class stays on the creation stack only while the constructor and its arguments
			// are resolved; it is popped before member injection, and a singleton is already
			// stored by then.
			ctx.creationStack.push(this.injectedClass);
			T newInstance = createInstance(injector, ctx);
			if (singleton) {
				this.instance = newInstance;
			}
			ctx.creationStack.pop();
			injector.injectMembers(newInstance, newInstance.getClass(), ctx);
			return newInstance;
		}
	}

	/**
	 * Falls back to the injected class itself, then passes the class through each processor in set
	 * iteration order, each receiving the previous result.
	 */
	protected void prepareImplementationClass(InjectionContext ctx) {
		if (!implementationClassPrepared) {
			if (implementationClass == null) {
				implementationClass = injectedClass;
			}
			if (implementationClassProcessors != null) {
				for (ImplementationClassProcessor implementationClassProcessor : implementationClassProcessors) {
					implementationClass = implementationClassProcessor.process(implementationClass, injector, ctx);
				}
			}
			implementationClassPrepared = true;
		}
	}

	protected T createInstance(AbstractInjector injector, InjectionContext ctx) {
		try {
			Constructor<? extends T> constructor = getConstructor(implementationClass);
			if (constructor == null) {
				throw new RuntimeException("No suitable constructor found for injection");
			}
			constructor.setAccessible(true);
			if (constructor.getParameterCount()>0) {
				Parameter[] parameters = constructor.getParameters();
				Type[] genericParameterTypes = constructor.getGenericParameterTypes();
				Object[] initargs = new Object[parameters.length];
				for (int i = 0; i < parameters.length; i++) {
					Parameter parameter = parameters[i];
					Class<?> parameterClass = parameter.getType();
					boolean isProvider = false;
					// A Provider<Foo> parameter is resolved as Foo with isProvider set; a raw
					// Provider, or one whose argument is not a plain class such as
					// Provider<List<String>>, stays Provider.class.
					if (Provider.class == parameterClass) {
						isProvider = true;
						Type genericType = genericParameterTypes[i];
						if (genericType instanceof ParameterizedType) {
							ParameterizedType parameterizedType = (ParameterizedType)genericType;
							Type typeArgument = parameterizedType.getActualTypeArguments()[0];
							if (typeArgument instanceof Class) {
								parameterClass = (Class)typeArgument;
							}
						}
					}
					initargs[i] = injector.get(parameterClass, isProvider, parameter, ctx);
				}
				T t = constructor.newInstance(initargs);
				// The constructor arguments are recorded in the context against the new object; a
				// no-arg build records null instead.
				ctx.putInjectedObjects(t, initargs);
				return t;
			} else {
				T t = constructor.newInstance();
				ctx.createdInstances.put(t, null);
				return t;
			}
		} catch (Exception e) {
			throw new RuntimeException("Can not create singleton for class '" + implementationClass.getCanonicalName() + "'", e);
		}
	}

	public Constructor<? extends T> getConstructor(Class<? extends T> implementationClass) {
		Constructor<?> noArgConstructor = null;
		for (Constructor<?> candidate : implementationClass.getDeclaredConstructors()) {
			if (candidate.isAnnotationPresent(Inject.class)) {
				return (Constructor<? extends T>)candidate;
			}
			if (candidate.getParameterCount() == 0) {
				noArgConstructor = candidate;
			}
		}
		return (Constructor<? extends T>)noArgConstructor;
	}

	public void setImplementationClassProcessors(Set<ImplementationClassProcessor> implementationClassProcessors) {
		this.implementationClassProcessors = implementationClassProcessors;
	}
}
