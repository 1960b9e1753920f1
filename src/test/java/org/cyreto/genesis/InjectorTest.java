/*
 * Exercises DefaultInjector end to end: constructor, field, inherited field and setter injection;
 * singletons, providers and @PostConstruct; constructor cycles; implementation lookup by name,
 * module finders and class processors; qualifiers by annotation value and by type; a custom scope
 * per thread and block; post-processors; injectMembers; and lookup by class name. Most tests share
 * TestModule, whose bindings cover these cases.
 */
package org.cyreto.genesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Qualifier;
import javax.inject.Scope;
import javax.inject.Singleton;

import org.cyreto.genesis.impl.AbstractModule;
import org.cyreto.genesis.impl.DefaultInjector;
import org.cyreto.genesis.impl.ImplementationFinder;
import org.cyreto.genesis.impl.InjectionContext;
import org.cyreto.genesis.impl.scope.ScopeContext;
import org.cyreto.genesis.sample.Greeter;
import org.cyreto.genesis.sample.impl.GreeterImpl;
import org.junit.jupiter.api.Test;

public class InjectorTest {

	public interface Store {
	}

	public static class MemoryStore implements Store {
	}

	/**
	 * A subclass, so the class processor below can swap it in for MemoryStore.
	 */
	public static class CachedStore extends MemoryStore {
	}

	@Singleton
	public static class Clock {
		int started;

		@PostConstruct
		void start() {
			started++;
		}
	}

	public static class Base {
		/**
		 * Declared in a superclass, so inherited fields are injected too; the injector injects
		 * itself here.
		 */
		@Inject
		Injector injector;
	}

	public static class Service extends Base {
		final Store store;
		@Inject
		Clock clock;
		@Inject
		String name;
		Provider<Clock> clockProvider;

		@Inject
		Service(Store store) {
			this.store = store;
		}

		@Inject
		public void setClockProvider(Provider<Clock> clockProvider) {
			this.clockProvider = clockProvider;
		}
	}

	/**
	 * Chicken and Egg each need the other in their constructor, a cycle no creation order can
	 * solve.
	 */
	public static class Chicken {
		@Inject
		Chicken(Egg egg) {
		}
	}

	public static class Egg {
		@Inject
		Egg(Chicken chicken) {
		}
	}

	@Qualifier
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Fast {
	}

	public static class Car {
	}

	public static class RedCar extends Car {
	}

	public static class SportsCar extends Car {
	}

	public static class Garage {
		@Inject
		@Named("red")
		Car red;
		@Inject
		@Fast
		Car fast;
	}

	public static class BlueGarage {
		@Inject
		@Named("blue")
		Car blue;
	}

	@Scope
	@Retention(RetentionPolicy.RUNTIME)
	public @interface RequestScoped {
	}

	@RequestScoped
	public static class RequestData {
	}

	static class TestModule extends AbstractModule {
		final ScopeContext requestScope = new ScopeContext();
		final List<Object> processed = new ArrayList<>();

		@Override
		public void configure() {
			super.configure();
			bind(Store.class).to(MemoryStore.class);
			// A fixed instance, so every String injection point gets "main".
			bind(String.class).toInstance("main");
			try {
				// Keyed by the annotation instance read off Garage.red, so it matches only a
				// @Named whose value equals "red".
				bind(Car.class).annotatedWith(Garage.class.getDeclaredField("red").getAnnotation(Named.class)).to(RedCar.class);
			} catch (NoSuchFieldException e) {
				throw new IllegalStateException(e);
			}
			// Keyed by annotation type, so any @Fast injection point matches.
			bind(Car.class).annotatedWith(Fast.class).to(SportsCar.class);
			bindScope(RequestScoped.class, requestScope);
			// Records each object the injector hands to post-processors.
			registerPostProcessor((instance, injectedObjects) -> processed.add(instance));
		}
	}

	@Test
	void resolvesBindingsConstructorMembersSingletonsAndProviders() {
		Injector injector = new DefaultInjector(new TestModule());
		Service service = injector.getInstance(Service.class);

		assertInstanceOf(MemoryStore.class, service.store);
		assertEquals("main", service.name);
		assertSame(injector, service.injector);
		// Clock is @Singleton, so the field, getInstance and the provider all give one object.
		assertSame(service.clock, injector.getInstance(Clock.class));
		assertSame(service.clock, service.clockProvider.get());
		// Service has no scope, so each request builds a new one.
		assertNotSame(service, injector.getInstance(Service.class));
	}

	@Test
	void constructorCycleIsAnError() {
		Injector injector = new DefaultInjector(new TestModule());
		RuntimeException e = assertThrows(RuntimeException.class, () -> injector.getInstance(Chicken.class));
		Throwable cause = e;
		// The error may arrive wrapped, so the loop walks to the root cause before its message is
		// checked.
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		assertTrue(cause.getMessage().startsWith("Circular dependency"), cause.getMessage());
	}

	@Test
	void findsImplementationsByNameAndThroughModuleFindersAndProcessors() {
		// Nothing binds Greeter, so GreeterImpl must be found by its name.
		assertEquals(GreeterImpl.class, new DefaultInjector(new TestModule()).getImplementationClass(Greeter.class));
		assertInstanceOf(GreeterImpl.class, new DefaultInjector(new TestModule()).getInstance(Greeter.class));

		Injector injector = new DefaultInjector(new AbstractModule() {
			@Override
			public void configure() {
				super.configure();
				registerImplementationFinder(new ImplementationFinder() {
					@Override
					@SuppressWarnings("unchecked")
					public <T> Class<? extends T> find(ClassLoader classLoader, Class<T> injectedClass) {
						// Null for any other class means this finder finds nothing for it.
						return injectedClass == Store.class ? (Class<? extends T>) MemoryStore.class : null;
					}
				});
				registerImplementationClassProcessor(new ImplementationClassProcessor() {
					@Override
					@SuppressWarnings("rawtypes")
					public Class process(Class implementationClass, Injector injector, InjectionContext ctx) {
						return implementationClass == MemoryStore.class ? CachedStore.class : implementationClass;
					}
				});
			}
		});
		// The finder gives MemoryStore and the processor then swaps in CachedStore, so processors
		// run on a finder's result.
		assertInstanceOf(CachedStore.class, injector.getInstance(Store.class));
	}

	@Test
	void qualifiersResolveThroughAnnotatedBindings() {
		Injector injector = new DefaultInjector(new TestModule());
		Garage garage = injector.getInstance(Garage.class);

		assertInstanceOf(RedCar.class, garage.red);
		assertInstanceOf(SportsCar.class, garage.fast);
		assertThrows(RuntimeException.class, () -> injector.getInstance(BlueGarage.class));
	}

	@Test
	void scopedInstancesLiveOneBlockOnOneThread() throws Exception {
		TestModule module = new TestModule();
		Injector injector = new DefaultInjector(module);
		ScopeContext scope = module.requestScope;

		// Outside an entered scope a scoped class cannot be created.
		assertThrows(RuntimeException.class, () -> injector.getInstance(RequestData.class));
		scope.enter();
		RequestData first = injector.getInstance(RequestData.class);
		// Inside one enter/exit block on one thread, the instance is reused.
		assertSame(first, injector.getInstance(RequestData.class));
		// Another thread entering the same scope gets its own instance.
		RequestData other = CompletableFuture.supplyAsync(() -> {
			scope.enter();
			try {
				return injector.getInstance(RequestData.class);
			} finally {
				scope.exit();
			}
		}).get();
		assertNotSame(first, other);
		scope.exit();

		scope.enter();
		RequestData seeded = new RequestData();
		// A seeded object is returned instead of a new one for the rest of the block.
		scope.seed(RequestData.class, seeded);
		assertSame(seeded, injector.getInstance(RequestData.class));
		scope.exit();
	}

	@Test
	void postProcessorsRunOnceOnEachCreatedObject() {
		TestModule module = new TestModule();
		Injector injector = new DefaultInjector(module);
		Service service = injector.getInstance(Service.class);
		// A second request, so a repeated @PostConstruct on the singleton clock would show.
		injector.getInstance(Service.class);

		assertEquals(1, service.clock.started);
		assertTrue(module.processed.contains(service));
		// Objects injected into the top one, such as the constructor's store, are visited too.
		assertTrue(module.processed.contains(service.store));
		// The clock is visited once although both Services received it.
		assertEquals(1, module.processed.stream().filter(o -> o == service.clock).count());
	}

	@Test
	void injectMembersFillsAnExistingObject() {
		Injector injector = new DefaultInjector(new TestModule());
		Garage garage = new Garage();
		// The injector did not create this object, but qualifiers still resolve on its fields.
		injector.injectMembers(garage);

		assertInstanceOf(RedCar.class, garage.red);
		assertInstanceOf(SportsCar.class, garage.fast);
	}

	@Test
	void resolvesClassNamesThroughModuleClassLoaders() {
		Injector injector = new DefaultInjector(new TestModule());

		assertInstanceOf(Clock.class, injector.getInstance(Clock.class.getName()));
		assertEquals(GreeterImpl.class, injector.getImplementationClass(Greeter.class.getName()));
		// An unknown class name raises a RuntimeException.
		assertThrows(RuntimeException.class, () -> injector.getInstance("org.cyreto.NoSuchClass"));
	}

}
