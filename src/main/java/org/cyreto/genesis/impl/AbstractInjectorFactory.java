package org.cyreto.genesis.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cyreto.genesis.Injector;
import org.cyreto.genesis.InjectorFactory;
import org.cyreto.genesis.Module;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractInjectorFactory implements InjectorFactory {

	private static final Logger logger = LoggerFactory.getLogger(AbstractInjectorFactory.class);

	protected final List<Module> registeredModules = new ArrayList<Module>();

	private volatile Injector instance;

	private boolean bulkRegistration = false;

	/**
	 * An empty module is always registered, so the injector is built even when no other module is
	 * added.
	 */
	public AbstractInjectorFactory() {
		registerModule(new AbstractModule() {
		});
	}

	@Override
	public void registerModules(Module... modules) {
		if (modules != null) {
			// Suppresses per-module invalidation so the injector is dropped once at the end.
			bulkRegistration = true;
			for (Module module : modules) {
				registerModule(module);
			}
			bulkRegistration = false;
		}
		updateInjector();
	}

	public void registerModule(Module module) {
		synchronized (registeredModules) {
			logger.debug("register module: " + module.getClass().getCanonicalName());
			registeredModules.add(module);
			if (!bulkRegistration) {
				updateInjector();
			}
		}
	}

	public void unregisterModule(Module module) {
		synchronized (registeredModules) {
			logger.debug("unregister module: " + module.getClass().getCanonicalName());
			registeredModules.remove(module);
			updateInjector();
		}
	}

	@Override
	public Injector getInjector() {
		// Built lazily. After any registration change a new injector is created here, and it sets
		// itself up from the modules current at its first use.
		// Read once into a local, so a registration change on another thread cannot make this
		// return null.
		Injector injector = instance;
		if (injector == null) {
			injector = new AbstractInjector() {
				@Override
				public Module[] getConfiguredModules() {
					return AbstractInjectorFactory.this.getConfiguredModules();
				}
			};
			instance = injector;
		}
		return injector;
	}

	protected void updateInjector() {
		logger.debug("updateInjector");
		// Only drops the reference. Objects already obtained from the previous injector are
		// untouched.
		this.instance = null;
	}

	protected Module[] getConfiguredModules() {
		synchronized (registeredModules) {
			List<Module> allModules = allModules();
			List<Module> filteredModules = filterModules(allModules);
			sortModules(filteredModules);
			for (Module filteredModule : filteredModules) {
				logger.debug("filtered module: " + filteredModule.getClass().getCanonicalName() + " (ranking=" + filteredModule.getRanking() + ")");
			}
			return filteredModules.toArray(new Module[filteredModules.size()]);
		}
	}

	protected List<Module> allModules() {
		Set<Module> additionalDependencies = new HashSet<>();
		// A declared dependency is added only if no registered module is an instance of its class.
		// Dependencies come before the registered modules.
		for (Module module : registeredModules) {
			if (module.getDependencies() != null) {
				for (Module dependencyModule : module.getDependencies()) {
					boolean isExtendedByAnotherModule = false;
					for (Module aModule : registeredModules) {
						if (dependencyModule.getClass().isInstance(aModule)) {
							isExtendedByAnotherModule = true;
							break;
						}
					}
					if (!isExtendedByAnotherModule) {
						additionalDependencies.add(dependencyModule);
					}
				}
			}
		}
		List<Module> allModules = new ArrayList<>();
		allModules.addAll(additionalDependencies);
		allModules.addAll(registeredModules);
		return allModules;
	}

	protected List<Module> filterModules(List<Module> modules) {
		List<Module> filteredModules = new ArrayList<>();
		for (Module module : modules) {
			boolean isExtendedByAnotherModule = false;
			for (Module anotherModule : modules) {
				// A module is dropped when another module in the list is an instance of a subclass of
				// its class, so a subclass module replaces its superclass module. Of several modules
				// of the same class, the first in the list is kept.
				if (module != anotherModule && module.getClass().isInstance(anotherModule)
						&& (module.getClass() != anotherModule.getClass() || modules.indexOf(anotherModule) < modules.indexOf(module))) {
					isExtendedByAnotherModule = true;
					break;
				}
			}
			if (!isExtendedByAnotherModule) {
				filteredModules.add(module);
			}
		}
		return filteredModules;
	}

	protected void sortModules(List<Module> modules) {
		// Ascending by ranking. The sort is stable, so equal rankings keep list order. Because
		// later modules override bindings, the higher ranking wins.
		Collections.sort(modules, new Comparator<Module>() {
			@Override
			public int compare(Module m1, Module m2) {
				if (m1.getRanking() < m2.getRanking()) {
					return -1;
				} else if (m1.getRanking() > m2.getRanking()) {
					return 1;
				} else {
					return 0;
				}
			}
		});
	}

}
