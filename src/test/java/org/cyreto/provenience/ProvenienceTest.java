/*
 * Tests the Provenience injector built from a module that binds Store to MemoryStore and String to
 * the instance main. Resolving Service combines constructor injection of Store, a setter that gets
 * the bound string, and field injection of the Clock inherited from Base. Clock is a singleton
 * whose initialize runs once. Service is not, so each lookup builds a new one. injectMembers fills
 * the fields of an object the test built itself, and a request for Chicken must throw.
 */
package org.cyreto.provenience;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.cyreto.genesis.InjectorTest.Chicken;
import org.junit.jupiter.api.Test;

class ProvenienceTest {

	public interface Store {
	}

	public static class MemoryStore implements Store {
	}

	@Singleton
	public static class Clock implements Initializeable {
		/**
		 * Counts the calls to initialize; the test expects 1 even though Clock is reached both
		 * through Service and directly.
		 */
		int initialized;

		@Override
		public void initialize() {
			initialized++;
		}
	}

	public static class Base {
		@Inject
		Clock clock;
	}

	public static class Service extends Base {
		final Store store;
		String name;

		@Inject
		Service(Store store) {
			this.store = store;
		}

		@Inject
		public void setName(String name) {
			this.name = name;
		}
	}

	static class TestModule implements Module {
		/**
		 * Filled by configure; getBindings returns this same map.
		 */
		final Map<Class<?>, Binding<?>> bindings = new HashMap<>();

		@Override
		public void configure() {
			// Requests for Store are answered with a MemoryStore.
			bindings.put(Store.class, new Binding<>(Store.class).to(MemoryStore.class));
			Binding<String> name = new Binding<>(String.class);
			// Every injected String, as in setName, receives main.
			name.toInstance("main");
			bindings.put(String.class, name);
		}

		@Override
		public Map<Class<?>, Binding<?>> getBindings() {
			return bindings;
		}
	}

	@Test
	void resolvesAndInjectsObjects() {
		Injector injector = Provenience.setup(new TestModule());
		Service service = injector.get(Service.class);

		assertInstanceOf(MemoryStore.class, service.store);
		assertEquals("main", service.name);
		// A direct lookup returns the Clock that was injected into Service, and initialize has
		// still run only once.
		assertSame(service.clock, injector.get(Clock.class));
		assertEquals(1, service.clock.initialized);
		// Service has no @Singleton, so each get builds a new one.
		assertNotSame(service, injector.get(Service.class));

		Base base = new Base();
		// Fills the @Inject field of an object built with new, using the same singleton Clock.
		injector.injectMembers(base);
		assertSame(service.clock, base.clock);
	}

	@Test
	void constructorCycleIsAnError() {
		Injector injector = Provenience.setup(new TestModule());
		assertThrows(RuntimeException.class, () -> injector.get(Chicken.class));
	}

}
