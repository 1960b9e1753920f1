/*
 * Resolves objects by class. get finds or creates a cached Provider per class; the Provider builds
 * the object, calling get for constructor arguments and injectMembers for @Inject fields and
 * setters. A creation stack passed through these calls makes get throw when a class is requested
 * while its constructor arguments are still being resolved. Module bindings are copied once, at
 * construction.
 */
package org.cyreto.provenience;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.inject.Inject;

import org.cyreto.habitat.helper.ReflectionHelper;

public class Injector {

	ReflectionHelper reflectionHelper = new ReflectionHelper();

	protected final Map<Class<?>, Provider<?>> providers;

	protected final Map<Class<?>, Binding<?>> bindings;

	public Injector(Module... modules) {

		this.bindings = new HashMap<Class<?>, Binding<?>>();
		this.providers = new HashMap<Class<?>, Provider<?>>();
		// Registering itself lets an Injector be injected wherever one is requested.
		this.providers.put(Injector.class, new Provider<Injector>(this));

		if (modules != null) {

			for (Module module : modules) {

				// configure runs before the bindings are read, so a module must fill its bindings
				// inside configure.
				module.configure();

				if (module.getBindings() != null) {

					for (Class<?> singletonClass : module.getBindings().keySet()) {

						Binding<?> binding = module.getBindings().get(singletonClass);

						// A later module's binding overwrites an earlier one for the same class.
						this.bindings.put(singletonClass, binding);

					}

				}
			}
		}
	}

	public void injectMembers(Object instance) {

		if (instance != null) {

			Stack<Class<?>> creationStack = new Stack<Class<?>>();

			this.injectMembers(instance, instance.getClass(), creationStack);
		}
	}

	protected void injectMembers(Object instance, Class<?> classWithMembers, Stack<Class<?>> creationStack) {

		// Inherited fields are included, so @Inject fields declared in superclasses are filled
		// too, each by its declared type.
		for (Field field : reflectionHelper.getAllFields(classWithMembers)) {

			Annotation injectAnnotation = field.getAnnotation(Inject.class);

			if (injectAnnotation != null) {

				try {

					field.setAccessible(true);

					field.set(instance, this.get(field.getType(), creationStack));
				} catch (Exception e) {

					throw new RuntimeException("Can not inject field '" + field.getName() + "' of class '" + instance.getClass().getCanonicalName() + "'", e);
				}

			}

		}

		try {

			// Setters run after fields, and only setters carrying @Inject themselves are used.
			BeanInfo beanInfo = Introspector.getBeanInfo(classWithMembers);

			for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {

				Method setter = pd.getWriteMethod();

				if (setter != null) {

					setter.setAccessible(true);

					if (setter.isAnnotationPresent(Inject.class)) {

						setter.invoke(instance, this.get(setter.getParameterTypes()[0], creationStack));
					}
				}
			}

		} catch (Exception e) {

			throw new RuntimeException("Can not inject setter of class '" + instance.getClass().getCanonicalName() + "'", e);
		}
	}

	public <T> T get(Class<T> instanceClass) {

		Stack<Class<?>> creationStack = new Stack<Class<?>>();

		return this.get(instanceClass, creationStack);

	}

	protected <T> T get(Class<T> instanceClass, Stack<Class<?>> creationStack) {

		// Example: A's @Inject constructor needs B and B's needs A. get(A) pushes A, resolving B
		// pushes B, and the nested get(A) finds A here and throws.
		if (creationStack.contains(instanceClass)) {

			throw new RuntimeException("Circular dependency detected during creation of '" + instanceClass + "', stack = " + creationStack.toString());

		}

		// The provider is cached on first request, so the binding for a class is consulted only
		// once.
		Provider<T> provider = (Provider<T>) this.providers.get(instanceClass);

		if (provider == null) {

			Binding<T> binding = (Binding<T>) this.bindings.get(instanceClass);

			if (binding != null) {

				provider = new Provider<T>(instanceClass, binding.implementationClass, binding.getInstance());

			} else {

				// An unbound class is its own implementation.
				provider = new Provider<T>(instanceClass, instanceClass, null);

			}

			this.providers.put(instanceClass, provider);

		}

		return (T) provider.getInstance(this, creationStack);

	}
}
