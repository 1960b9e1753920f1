/*
 * Checks that a factory's injector follows its registered modules: dependencies, subclass modules,
 * unregistering and ranking all change which Greeter is bound.
 */
package org.cyreto.genesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.cyreto.genesis.impl.AbstractInjectorFactory;
import org.cyreto.genesis.impl.AbstractModule;
import org.cyreto.genesis.sample.Greeter;
import org.junit.jupiter.api.Test;

class InjectorFactoryTest {

	public static class PoliteGreeter implements Greeter {
		@Override
		public String greet() {
			return "good day";
		}
	}

	public static class LoudGreeter implements Greeter {
		@Override
		public String greet() {
			return "HELLO";
		}
	}

	public static class PoliteModule extends AbstractModule {
		@Override
		public void configure() {
			super.configure();
			bind(Greeter.class).to(PoliteGreeter.class);
		}
	}

	/**
	 * Binds Greeter again after super.configure, so the later bind in one module wins.
	 */
	public static class LoudModule extends PoliteModule {
		@Override
		public void configure() {
			super.configure();
			bind(Greeter.class).to(LoudGreeter.class);
		}
	}

	public static class DependentModule extends AbstractModule {
		public DependentModule() {
			// Registering this module also brings in PoliteModule's binding.
			addDependency(new PoliteModule());
		}
	}

	private static String greet(InjectorFactory factory) {
		return factory.getInjector().getInstance(Greeter.class).greet();
	}

	@Test
	void registeredModulesConfigureTheInjector() {
		AbstractInjectorFactory factory = new AbstractInjectorFactory();
		// With no module Greeter still resolves, to the implementation that greets "hello".
		assertEquals("hello", greet(factory));

		DependentModule dependent = new DependentModule();
		factory.registerModules(dependent);
		assertEquals("good day", greet(factory));

		Injector before = factory.getInjector();
		LoudModule loud = new LoudModule();
		factory.registerModule(loud);
		// Registering gives a new injector rather than changing the old one.
		assertNotSame(before, factory.getInjector());
		assertEquals("HELLO", greet(factory));
		// A PoliteModule registered later does not replace LoudModule's binding.
		factory.registerModule(new PoliteModule());
		assertEquals("HELLO", greet(factory));

		factory.unregisterModule(loud);
		// Once loud is gone the polite binding from the dependency applies again.
		assertEquals("good day", greet(factory));
		// Another PoliteModule changes nothing, as the binding is the same.
		factory.registerModule(new PoliteModule());
		assertEquals("good day", greet(factory));
	}

	@Test
	void theHigherRankingWinsABinding() {
		AbstractInjectorFactory factory = new AbstractInjectorFactory();
		AbstractModule polite = new AbstractModule() {
			@Override
			public void configure() {
				super.configure();
				bind(Greeter.class).to(PoliteGreeter.class);
			}
		};
		// Ranking 10 wins though loud is registered after it and its ranking was never set.
		polite.setRanking(10);
		AbstractModule loud = new AbstractModule() {
			@Override
			public void configure() {
				super.configure();
				bind(Greeter.class).to(LoudGreeter.class);
			}
		};
		factory.registerModules(polite, loud);
		assertEquals("good day", greet(factory));
	}

}
