/*
 * Resolves and injects objects for a set of modules, running setup lazily on first use. Setup
 * merges every module's class loaders, bindings, scope contexts, finders, class processors and
 * post processors, then postSetup swaps the plain ReflectionHelper for one resolved through the
 * injector itself. Each request goes through get, which picks a qualifier from the injection
 * point, rejects cycles, caches one Supplier per requested class and either builds the instance or
 * returns a lazy Provider. Every public request uses a fresh InjectionContext, and post processors
 * run over its recorded instances only after the whole graph is injected.
 */
package org.cyreto.genesis.impl;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Qualifier;

import org.cyreto.common.helper.ReflectionHelper;
import org.cyreto.genesis.ImplementationClassProcessor;
import org.cyreto.genesis.Injector;
import org.cyreto.genesis.Module;
import org.cyreto.genesis.PostProcessor;
import org.cyreto.genesis.impl.scope.ScopeContext;

public abstract class AbstractInjector implements Injector {

	/**
	 * Starts as a plain ReflectionHelper during setup and is replaced in postSetup by whatever
	 * getInstance(ReflectionHelper.class) returns, so a module binding can supply its own.
	 */
	ReflectionHelper reflectionHelper;

	/**
	 * One Supplier per requested class, created on the first request and reused, so a class's
	 * binding is read only once.
	 */
	private Map<Class<?>, Supplier<?>> suppliers;

	private Map<Class<?>, Binding<?>> bindings;

	private Map<Class<?>, ScopeContext> contexts;

	/**
	 * Also serves as the set-up flag: injectMembers, getInstance, loadClass and
	 * getImplementationClass run setup and postSetup while it is still null.
	 */
	private Set<Module> modules;

	private Set<ClassLoader> registeredClassLoaders;

	private Set<ImplementationFinder> implementationFinders;

	private Set<ImplementationClassProcessor> implementationClassProcessors;

	private Set<PostProcessor> postProcessors;

	protected final Module[] modulesForSetup;

	public AbstractInjector(Module... modules) {
		this.modulesForSetup = modules;
	}

	public Module[] getConfiguredModules() {
		return modulesForSetup;
	}

	protected void setup() {
		Module[] modules = getConfiguredModules();

		this.modules = new HashSet<>();
		if (modules != null && modules.length > 0) {
			for (Module module : modules) {
				this.modules.add(module);
			}
		}

		bindings = new HashMap<>();
		suppliers = new HashMap<>();
		this.contexts = new HashMap<>();
		// Registered before any binding so a request for Injector resolves through a supplier
		// built around this injector.
		suppliers.put(Injector.class, new Supplier<>(this));

		// Insertion order is kept because loaders and finders are tried in this order, and in
		// loadClass and getImplementationClass a later hit replaces an earlier one.
		registeredClassLoaders = new LinkedHashSet<ClassLoader>();
		implementationFinders = new LinkedHashSet<ImplementationFinder>();
		postProcessors = new LinkedHashSet<PostProcessor>();
		implementationClassProcessors = new LinkedHashSet<>();

		if (modules != null) {
			for (Module module : modules) {
				// configure runs first because the getters below return what it registered, and
				// they may return null for anything never registered.
				module.configure();

				if (module.getClassLoaders() != null) {
					registeredClassLoaders.addAll(module.getClassLoaders());
				}

				if (module.getBindings() != null) {
					// Modules are read in array order, so when two modules bind the same class the
					// later one's binding replaces the earlier.
					for (Class<?> singletonClass : module.getBindings().keySet()) {
						Binding<?> binding = module.getBindings().get(singletonClass);
						bindings.put(singletonClass, binding);
					}
				}

				if (module.getScopes() != null) {
					for (Class<?> singletonClass : module.getScopes().keySet()) {
						ScopeContext context = module.getScopes().get(singletonClass);
						contexts.put(singletonClass, context);
					}
				}

				if (module.getImplementationFinders() != null) {
					for (ImplementationFinder implementationFinder : module.getImplementationFinders()) {
						if (implementationFinder instanceof AbstractImplementationFinder) {
							((AbstractImplementationFinder)implementationFinder).setReflectionHelper(reflectionHelper);
						}
					}
					implementationFinders.addAll(module.getImplementationFinders());
				}

				if (module.getImplementationClassProcessors() != null) {
					implementationClassProcessors.addAll(module.getImplementationClassProcessors());
				}

				if (module.getPostProcessors() != null) {
					postProcessors.addAll(module.getPostProcessors());
				}
			}
		}

		// postSetup resolves the final helper through getInstance, so a working helper must
		// already be in place for that resolution.
		createPreliminaryReflectionHelper();
		configureImplementationFinders();
	}

	protected void postSetup() {
		createFinalReflectionHelper();
		configureImplementationFinders();
	}

	protected void createPreliminaryReflectionHelper() {
		reflectionHelper = new ReflectionHelper();
	}

	protected void createFinalReflectionHelper() {
		reflectionHelper = getInstance(ReflectionHelper.class);
	}

	protected void configureImplementationFinders() {
		if (implementationFinders != null) {
			for (ImplementationFinder implementationFinder : implementationFinders) {
				if (implementationFinder instanceof AbstractImplementationFinder) {
					((AbstractImplementationFinder)implementationFinder).setReflectionHelper(reflectionHelper);
				}
			}
		}
	}

	@Override
	public void injectMembers(Object instance) {
		// A null instance is ignored and does not trigger setup.
		if (instance != null) {
			if (modules == null) {
				setup();
				postSetup();
			}
			// Post processors run only after every member of the graph is injected, over all
			// instances recorded in this context.
			InjectionContext ctx = new InjectionContext();
			injectMembers(instance, instance.getClass(), ctx);
			postProcess(ctx);
		}
	}

	protected void postProcess(InjectionContext ctx) {
		if (ctx.createdInstances != null && postProcessors != null) {
			for (PostProcessor postProcessor : postProcessors) {
				postProcess(postProcessor, ctx.createdInstances);
			}
		}
	}

	/**
	 * Calls the processor once per created instance, passing the set the context mapped to that
	 * instance.
	 */
	public void postProcess(PostProcessor postProcessor, Map<Object, Set<Object>> createdInstances) {
		for (Iterator<Object> iter = createdInstances.keySet().iterator(); iter.hasNext(); ) {
			Object instance = iter.next();
			postProcessor.process(instance, createdInstances.get(instance));
		}
	}

	protected void injectMembers(Object instance, Class<?> classWithMembers, InjectionContext ctx) {
		// Fields are injected before setters; only fields carrying javax.inject.Inject are
		// touched, and setAccessible lets private fields be set.
		for (Field field : reflectionHelper.getAllFields(classWithMembers)) {
			Annotation injectAnnotation = field.getAnnotation(Inject.class);
			if (injectAnnotation != null) {
				try {
					field.setAccessible(true);
					Class<?> fieldClass = field.getType();
					boolean isProvider = false;
					// For a Provider<Service> field the lookup class becomes Service and get
					// returns a lazy Provider; a raw Provider or a type argument that is not a
					// plain class keeps Provider as the lookup class.
					if (Provider.class == fieldClass) {
						isProvider = true;
						Type genericType = field.getGenericType();
						if (genericType instanceof ParameterizedType) {
							ParameterizedType parameterizedType = (ParameterizedType)genericType;
							Type typeArgument = parameterizedType.getActualTypeArguments()[0];
							if (typeArgument instanceof Class) {
								fieldClass = (Class)typeArgument;
							}
						}
					}
					// The field is passed so its @Named or qualifier annotation selects the
					// binding.
					Object injectedObject = get(fieldClass, isProvider, field, ctx);
					ctx.putInjectedObject(instance, injectedObject);
					field.set(instance, injectedObject);
				} catch (Exception e) {
					// The first failing field aborts injection of the whole instance.
					throw new RuntimeException("Can not inject field '" + field.getName() + "' of class '" + instance.getClass().getCanonicalName() + "'", e);
				}
			}
		}

		try {
			// Introspector also reports properties inherited from superclasses, so annotated
			// setters declared there are found.
			BeanInfo beanInfo = Introspector.getBeanInfo(classWithMembers);
			for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
				Method setter = pd.getWriteMethod();
				if (setter != null) {
					setter.setAccessible(true);
					if (setter.isAnnotationPresent(Inject.class)) {
						// The parameter, not the setter, is passed to get, so a qualifier must sit
						// on the parameter to take effect.
						Parameter parameter = setter.getParameters()[0];
						Class<?> parameterClass = setter.getParameterTypes()[0];
						boolean isProvider = false;
						if (Provider.class == parameterClass) {
							isProvider = true;
							Type genericType = setter.getGenericParameterTypes()[0];
							if (genericType instanceof ParameterizedType) {
								ParameterizedType parameterizedType = (ParameterizedType)genericType;
								Type typeArgument = parameterizedType.getActualTypeArguments()[0];
								if (typeArgument instanceof Class) {
									parameterClass = (Class)typeArgument;
								}
							}
						}
						Object injectedObject = get(parameterClass, isProvider, parameter, ctx);
						ctx.putInjectedObject(instance, injectedObject);
						setter.invoke(instance, injectedObject);
					}
				}
			}
		} catch (Exception e) {
			// A failure in any setter aborts the remaining setters and is reported without naming
			// the setter.
			throw new RuntimeException("Can not inject setter of class '" + instance.getClass().getCanonicalName() + "'", e);
		}
	}

	@Override
	public <T> T getInstance(Class<T> instanceClass) {
		if (instanceClass != null) {
			if (modules == null) {
				setup();
				postSetup();
			}
			InjectionContext ctx = new InjectionContext();
			// A top-level request has no injection point, so no qualifier applies and it is never
			// wrapped in a Provider.
			T t = get(instanceClass, false, null, ctx);
			postProcess(ctx);
			return t;
		}
		return null;
	}

	@Override
	public <T> Class<? extends T> getImplementationClass(String className) {
		Class<? extends T> injectedClass = loadClass(className);
		return getImplementationClass(injectedClass);
	}

	/**
	 * Tries every registered class loader; if several can load the name, the last one in
	 * registration order wins, and null is returned when none can.
	 */
	public <T> Class<? extends T> loadClass(String className) {
		if (className != null) {
			if (modules == null) {
				setup();
				postSetup();
			}
			Class<? extends T> injectedClass = null;
			for (ClassLoader classLoader : registeredClassLoaders) {
				try {
					injectedClass = reflectionHelper.load(classLoader, className);
				} catch (ClassNotFoundException e) {
					// it is allowed not to find a class in a specific classloader
				}
			}
			return injectedClass;
		}
		return null;
	}

	@Override
	public <T> T getInstance(String className) {
		if (className != null) {
			Class<? extends T> injectedClass = loadClass(className);
			if (injectedClass != null) {
				return getInstance(injectedClass);
			}
			// A null name returns null, but a name no loader knows is an error.
			throw new RuntimeException("Class not found '" + className + "'");
		}
		return null;
	}

	/**
	 * Resolution step shared by top-level requests and member injection; annotatedElement is the
	 * field or parameter being injected, or null.
	 */
	protected <T> T get(Class<T> instanceClass, boolean isProvider, final AnnotatedElement annotatedElement, final InjectionContext ctx) {
		Annotation annotation = null;
		if (annotatedElement != null) {
			// @Named takes precedence; otherwise the first annotation whose type is itself
			// annotated with @Qualifier is used, and other annotations are ignored.
			if (annotatedElement.isAnnotationPresent(Named.class)) {
				annotation = annotatedElement.getAnnotation(Named.class);
			} else {
				Annotation[] annotations = annotatedElement.getAnnotations();
				for (Annotation elementAnnotation : annotations) {
					Class<?> annotationType = elementAnnotation.annotationType();
					if (annotationType.isAnnotationPresent(Qualifier.class)) {
						annotation = elementAnnotation;
						break;
					}
				}
			}
		}

		// A class still on the context's creation stack is being built further up the same
		// request, so building it again would never finish.
		if (ctx.creationStack.contains(instanceClass)) {
			throw new RuntimeException("Circular dependency detected during creation of '" + instanceClass + "', stack = " + ctx.creationStack.toString());
		}

		Supplier<T> supplier = (Supplier<T>)suppliers.get(instanceClass);
		// Example: the first request for Service with a module binding builds a Supplier from its
		// implementation class, instance and scope, plus separate suppliers for each qualifier
		// binding; later requests reuse it.
		if (supplier == null) {
			Binding<T> binding = (Binding<T>)bindings.get(instanceClass);
			if (binding != null) {

				supplier = new Supplier<T>(instanceClass, binding.implementationClass, binding.getInstance(), this, binding.getScope());
				supplier.setImplementationClassProcessors(implementationClassProcessors);

				// Qualifier bindings keyed by an annotation instance and those keyed by an
				// annotation type get separate supplier maps.
				if (binding.annotationBindings != null) {
					supplier.annotationProviders = new HashMap<>();
					for (Annotation annotationInstance : binding.annotationBindings.keySet()) {
						Binding<T> annotationBinding = binding.annotationBindings.get(annotationInstance);
						supplier.annotationProviders.put(annotationInstance, new Supplier<T>(instanceClass, annotationBinding.implementationClass, annotationBinding.getInstance(), this, annotationBinding.getScope()));
					}
				}

				if (binding.annotationClassBindings != null) {
					supplier.annotationClassProviders = new HashMap<>();
					for (Class<? extends Annotation> annotationClass : binding.annotationClassBindings.keySet()) {
						Binding<T> annotationClassBinding = binding.annotationClassBindings.get(annotationClass);
						supplier.annotationClassProviders.put(annotationClass, new Supplier<T>(instanceClass, annotationClassBinding.implementationClass, annotationClassBinding.getInstance(), this, annotationClassBinding.getScope()));
					}
				}
			} else {
				supplier = new Supplier<T>(instanceClass, null, null, this, null);
				supplier.setImplementationClassProcessors(implementationClassProcessors);
			}
			suppliers.put(instanceClass, supplier);
		}

		if (isProvider) {
			// Each Provider.get call runs in its own context with its own post-processing,
			// independent of the injection that created the provider.
			final Supplier<T> finalProvider = supplier;
			final Annotation finalAnnotation = annotation;
			final InjectionContext parentCtx = ctx;
			return (T)new Provider<T>() {
				@Override
				public T get() {
					// A non-empty parent creation stack means the request that injected this
					// provider is still building objects.
					if (parentCtx.creationStack.size() != 0) {
						throw new RuntimeException("Provider 'get()' invoked before parent injection finished (probably in a constructor).");
					}
					InjectionContext ctx = new InjectionContext();
					T t = finalProvider.getInstance(AbstractInjector.this, finalAnnotation, ctx);
					postProcess(ctx);
					return t;
				}
			};
		} else {
			return supplier.getInstance(this, annotation, ctx);
		}
	}

	@Override
	public <T> Class<? extends T> getImplementationClass(Class<T> injectedClass) {
		// Every loader is asked of every finder in registration order, and a later non-null answer
		// replaces an earlier one. Example: if a finder returns FooImpl for interface Foo, FooImpl
		// is returned; with no answer, the requested class itself is.
		if (modules == null) {
			setup();
			postSetup();
		}
		Class<? extends T> implementationClass = null;
		for (ClassLoader classLoader : registeredClassLoaders) {
			for (ImplementationFinder implementationFinder : implementationFinders) {
				Class<? extends T> implementationClassFromModule = implementationFinder.find(classLoader, injectedClass);
				if (implementationClassFromModule != null) {
					implementationClass = implementationClassFromModule;
				}
			}
		}
		if (implementationClass != null) {
			return implementationClass;
		} else {
			return injectedClass;
		}
	}

	public ScopeContext getContext(Class<?> scope) {
		// Unlike the other lookups this does not trigger setup, and an unknown scope annotation is
		// an error.
		ScopeContext context = contexts.get(scope);
		if (context == null) {
			throw new RuntimeException("No context defined for scope '" + scope.getCanonicalName() + "'");
		}
		return context;
	}

}
