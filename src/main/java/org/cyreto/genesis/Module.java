/*
 * Contract a module fulfils for an injector: configure fills what the getters return, and the
 * ranking decides between modules.
 */
package org.cyreto.genesis;

import java.util.Map;
import java.util.Set;

import org.cyreto.genesis.impl.Binding;
import org.cyreto.genesis.impl.ImplementationFinder;
import org.cyreto.genesis.impl.scope.ScopeContext;

/**
 * Configuration read by an injector during its setup.
 */
public interface Module {

	void configure();

	Map<Class<?>, Binding<?>> getBindings();

	Map<Class<?>, ScopeContext> getScopes();

	Set<ClassLoader> getClassLoaders();

	Set<ImplementationFinder> getImplementationFinders();

	Set<ImplementationClassProcessor> getImplementationClassProcessors();

	Set<PostProcessor> getPostProcessors();

	Set<Module> getDependencies();

	/**
	 * In InjectorFactoryTest a module ranked 10 wins a binding over one whose ranking was never
	 * set.
	 */
	int getRanking();

	void setRanking(int ranking);

}
