/*
 * Base module that collects configuration for an injector: bindings, scope contexts, class
 * loaders, implementation finders, class processors and post processors. Each collection is
 * created on first registration and returned as is, so a getter returns null until something is
 * registered. configure must run before the getters are read; it registers the class loaders of
 * the module class and its Module superclasses, then the standard processor, finder and post
 * processor. A static cache keeps one instance per module class for getInstance.
 */
package org.cyreto.genesis.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.PostConstruct;

import org.cyreto.common.helper.ReflectionHelper;
import org.cyreto.genesis.ImplementationClassProcessor;
import org.cyreto.genesis.Injector;
import org.cyreto.genesis.Module;
import org.cyreto.genesis.PostProcessor;
import org.cyreto.genesis.impl.scope.ScopeContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractModule implements Module {

	private static final Logger logger = LoggerFactory.getLogger(AbstractModule.class);

	/**
	 * Shared by every module class and guarded by synchronizing on the map itself.
	 */
	private static Map<Class<? extends Module>, Module> moduleInstanceMap = new IdentityHashMap<>();

	private Map<Class<?>, Binding<?>> bindings;

	private Map<Class<?>, ScopeContext> scopes;

	private Set<ClassLoader> registeredClassLoaders;

	private Set<ImplementationFinder> implementationFinders;

	private Set<PostProcessor> postProcessors;

	private Set<ImplementationClassProcessor> implementationClassProcessors;

	/**
	 * Defaults to 0; AbstractInjectorFactory sorts modules by ascending ranking, so a
	 * higher-ranked module comes later and its bindings replace lower-ranked ones for the same
	 * class.
	 */
	private int ranking;

	/**
	 * The factory adds each dependency to the configured modules unless a registered module is
	 * already an instance of its class.
	 */
	protected final Set<Module> dependencies = new HashSet<>();

	/**
	 * The first call creates the module through its no-argument constructor and caches it; later
	 * calls return that same instance, and creation failures are wrapped in a RuntimeException.
	 */
	protected static <T extends Module> T getInstance(Class<T> moduleClass) {
		synchronized (moduleInstanceMap) {
			T t = (T)moduleInstanceMap.get(moduleClass);
			if (t == null) {
				try {
					t = moduleClass.newInstance();
				} catch (Exception e) {
					throw new RuntimeException("Module instance can not be created", e);
				}
				moduleInstanceMap.put(moduleClass, t);
			}
			return t;
		}
	}

	@Override
	public void configure() {
		Class<? extends Module> moduleClass = getClass();
		// Example: for MyModule extends AbstractModule, the loaders of MyModule and AbstractModule
		// are registered, then the superclass Object is not a Module and the walk stops.
		while (moduleClass != null) {
			registerClassLoader(moduleClass.getClassLoader());
			Class<?> superClass = moduleClass.getSuperclass();
			if (Module.class.isAssignableFrom(superClass)) {
				moduleClass = (Class<? extends Module>)superClass;
			} else {
				moduleClass = null;
			}
		}

		// The standard objects are shared statics held in sets, so calling configure again adds no
		// duplicates; subclasses can override the getStandard methods to replace them.
		registerImplementationClassProcessor(getStandardImplementationClassProcessor());
		registerImplementationFinder(getStandardImplementationFinder());
		registerPostProcessor(getStandardPostProcessor());
	}

	/**
	 * Handles only interfaces, returning null for any other class so the injector falls back to
	 * the class itself; as a static it holds whichever helper was set on it last.
	 */
	private static final ImplementationFinder standardImplementationFinder = new AbstractImplementationFinder() {
		@Override
		public <T> Class<? extends T> find(ClassLoader classLoader, Class<T> injectedClass) {
			Class<? extends T> foundClass = null;
			if (injectedClass.isInterface()) {
				foundClass = reflectionHelper.findClassWithPostfix(classLoader, injectedClass, "impl", "Impl");
			}
			return foundClass;
		}
	};

	protected ImplementationFinder getStandardImplementationFinder() {
		return standardImplementationFinder;
	}

	private static final PostProcessor standardPostProcessor = new PostProcessor() {
		ReflectionHelper reflectionHelper = new ReflectionHelper();

		@Override
		public void process(Object createdInstance, Set<Object> injectedObjects) {
			Method postConstructMethod = reflectionHelper.findFirstDeclaredMethod(createdInstance.getClass(), new Predicate<Method>() {
				@Override
				public boolean test(Method method) {
					Annotation postConstructAnnotation = method.getAnnotation(PostConstruct.class);
					return postConstructAnnotation != null;
				}
			});

			if (postConstructMethod != null) {
				try {
					postConstructMethod.setAccessible(true);
					postConstructMethod.invoke(createdInstance);
				} catch (Exception e) {
					throw new RuntimeException("Invocation of post construct method '" + postConstructMethod.getName() + "' failed (class='" + createdInstance + ")", e);
				}
			}
		}
	};

	protected PostProcessor getStandardPostProcessor() {
		return standardPostProcessor;
	}

	/**
	 * Returns the implementation class unchanged.
	 */
	private static final ImplementationClassProcessor standardImplementationClassProcessor = new ImplementationClassProcessor() {
		@Override
		public Class process(Class implementationClass, Injector injector, InjectionContext ctx) {
			return implementationClass;
		}
	};

	protected ImplementationClassProcessor getStandardImplementationClassProcessor() {
		return standardImplementationClassProcessor;
	}

	protected void registerImplementationFinder(ImplementationFinder implementationFinder) {
		if (implementationFinders == null) {
			implementationFinders = new LinkedHashSet<ImplementationFinder>();
		}
		implementationFinders.add(implementationFinder);
	}

	protected void registerImplementationClassProcessor(ImplementationClassProcessor implementationClassProcessor) {
		if (implementationClassProcessors == null) {
			implementationClassProcessors = new LinkedHashSet<>();
		}
		implementationClassProcessors.add(implementationClassProcessor);
	}

	@Override
	public Set<ImplementationClassProcessor> getImplementationClassProcessors() {
		return implementationClassProcessors;
	}

	@Override
	public Set<ImplementationFinder> getImplementationFinders() {
		return implementationFinders;
	}

	protected void addDependency(Module module) {
		dependencies.add(module);
	}

	@Override
	public Set<Module> getDependencies() {
		return dependencies;
	}

	/**
	 * Returns the existing binding when the class is already bound, so repeated bind calls
	 * configure one Binding.
	 */
	protected <T> Binding<T> bind(Class<T> singletonClass) {
		if (bindings == null) {
			bindings = new HashMap<Class<?>, Binding<?>>();
		}
		Binding<T> binding = (Binding<T>)bindings.get(singletonClass);
		if (binding == null) {
			binding = new Binding<T>(singletonClass);
			bindings.put(singletonClass, binding);
		}
		return binding;
	}

	/**
	 * A second context for the same scope annotation replaces the first.
	 */
	protected void bindScope(Class<?> scopeAnnotationClass, ScopeContext scopeContext) {
		if (scopes == null) {
			scopes = new HashMap<>();
		}
		scopes.put(scopeAnnotationClass, scopeContext);
	}

	@Override
	public Map<Class<?>, Binding<?>> getBindings() {
		return bindings;
	}

	protected void registerClassLoader(ClassLoader classLoader) {
		if (registeredClassLoaders == null) {
			registeredClassLoaders = new HashSet<>();
		}
		registeredClassLoaders.add(classLoader);
	}

	@Override
	public Set<ClassLoader> getClassLoaders() {
		return registeredClassLoaders;
	}

	protected void registerPostProcessor(PostProcessor postProcessor) {
		if (postProcessors == null) {
			// A HashSet, so a module's post processors keep no registration order, unlike its
			// finders and class processors.
			postProcessors = new HashSet<>();
		}
		postProcessors.add(postProcessor);
	}

	@Override
	public Set<PostProcessor> getPostProcessors() {
		return postProcessors;
	}

	@Override
	public int getRanking() {
		return ranking;
	}

	@Override
	public void setRanking(int ranking) {
		this.ranking = ranking;
	}

	protected void postProcess(Object instance, Set<Object> injectedObjects) {
	}

	@Override
	public Map<Class<?>, ScopeContext> getScopes() {
		return scopes;
	}

}
