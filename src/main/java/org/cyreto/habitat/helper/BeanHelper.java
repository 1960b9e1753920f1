/*
 * Deep-copies JavaBeans property by property, creating each copy through ReflectionHelper's no-arg
 * constructor call. The public cloneBean starts a map from each source object to its copy. That
 * map is passed through every nested bean, array and collection copy, so an object reached twice
 * is copied once and a cycle ends. Only properties with both a getter and a setter are copied.
 * Values whose type shouldClonePropertyOfType rejects are shared by reference.
 */
package org.cyreto.habitat.helper;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BeanHelper {

	@Inject
	protected ReflectionHelper reflectionHelper;

	public <T> T cloneBean(T source) {

		Map<Object, Object> cloneMap = new HashMap<Object, Object>();

		return this.cloneBean(source, cloneMap);

	}

	protected <T> T cloneBean(T source, Map<Object, Object> cloneMap) {

		if (source != null) {

			// The map is a HashMap, so lookups use equals and hashCode: two distinct but equal
			// sources end up sharing one copy.
			if (cloneMap.containsKey(source)) {

				return (T) cloneMap.get(source);

			} else {

				// Throws a RuntimeException when the runtime class has no public no-arg
				// constructor.
				T destination = (T) this.reflectionHelper.createObject(source.getClass());

				// Registering the copy before filling its properties is what ends a cycle: for A
				// to B to A, the inner lookup of A returns the half-filled copy instead of
				// recursing forever.
				cloneMap.put(source, destination);

				this.cloneBean(source, destination, cloneMap);

				return destination;
			}

		}

		return null;
	}

	protected <T> void cloneBean(T source, T destination, Map<Object, Object> cloneMap) {

		if (source != null) {

			if (destination == null) {

				throw new IllegalArgumentException("The destination bean is null");

			}

			try {

				// getBeanInfo also lists inherited properties, so superclass getters and setters
				// are copied too.
				BeanInfo beanInfo = Introspector.getBeanInfo(source.getClass());
				PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();

				for (PropertyDescriptor pd : propertyDescriptors) {

					Method readMethod = pd.getReadMethod();

					if (readMethod != null) {

						Method writeMethod = pd.getWriteMethod();

						if (writeMethod != null) {

							Object value = readMethod.invoke(source);

							// Null values are never written, so the destination keeps whatever its
							// constructor assigned.
							if (value != null) {

								// The branch is chosen by the value's runtime class, not the
								// declared property type, and arrays and collections are tested
								// first.
								Class<?> valueClass = value.getClass();

								if (valueClass.isArray()) {

									writeMethod.invoke(destination, this.cloneArray(value, cloneMap));

								} else if (Collection.class.isAssignableFrom(valueClass)) {

									writeMethod.invoke(destination, this.cloneCollection((Collection<?>) value, cloneMap));

								} else if (this.shouldClonePropertyOfType(valueClass)) {

									writeMethod.invoke(destination, this.cloneBean(value, cloneMap));

								} else {

									writeMethod.invoke(destination, value);

								}

							}
						}
					}
				}

			} catch (Exception e) {

				// Failures from nested clones arrive here as RuntimeExceptions and are wrapped
				// again, once per level of nesting.
				throw new RuntimeException("Can not clone bean '" + source.getClass().getCanonicalName() + "'", e);

			}

		}

	}

	/**
	 * Decides deep copy versus reference sharing: primitives, enums and anything in a package whose
	 * name starts with "java" (including javax) are shared.
	 */
	protected boolean shouldClonePropertyOfType(Class<?> propertyClass) {

		if (propertyClass.isPrimitive() || Enum.class.isAssignableFrom(propertyClass)) {

			return false;
		}

		Package propertyPackage = propertyClass.getPackage();

		// getPackage() returns null for array classes, e.g. the component of a two-dimensional
		// array; such arrays are shared.
		if (propertyPackage == null) {

			return false;
		}

		String packageName = propertyPackage.getName();

		if (packageName.startsWith("java")) {

			return false;

		}

		return true;

	}

	protected Object cloneArray(Object value, Map<Object, Object> cloneMap) {

		Class<?> componentType = value.getClass().getComponentType();

		int length = Array.getLength(value);

		Object destination = Array.newInstance(componentType, length);

		// The choice is made once for the whole array, by its component type. For example, the
		// elements of a Foo[] are each deep-copied, while an int[] or an Object[] is copied with
		// arraycopy and shares its elements, even bean elements, since Object is in java.lang.
		if (this.shouldClonePropertyOfType(componentType)) {

			for (int i = 0; i < length; i++) {

				Object component = Array.get(value, i);

				// Null elements stay null, because cloneBean returns null for them.
				Array.set(destination, i, this.cloneBean(component, cloneMap));

			}

		} else {

			System.arraycopy(value, 0, destination, 0, length);

		}

		return destination;

	}

	protected Object cloneCollection(Collection<?> value, Map<Object, Object> cloneMap) {

		// Fixed-size and unmodifiable lists, e.g. from List.of or Arrays.asList, have non-public
		// classes without a public no-arg constructor, so their copy is a plain list or set.
		@SuppressWarnings("unchecked")
		Collection<Object> destination = Modifier.isPublic(value.getClass().getModifiers())
				? (Collection<Object>) this.reflectionHelper.createObject(value.getClass())
				: value instanceof Set ? new LinkedHashSet<Object>() : new ArrayList<Object>();

		// Items are added in the source's iteration order.
		Iterator<?> iterator = value.iterator();

		while (iterator.hasNext()) {

			Object sourceItem = iterator.next();
			// Unlike arrays, the copy-or-share choice is made per item from its runtime class;
			// null items are added as they are.
			Class<?> valueClass = sourceItem != null ? sourceItem.getClass() : null;

			if (valueClass != null && this.shouldClonePropertyOfType(valueClass)) {

				destination.add(this.cloneBean(sourceItem, cloneMap));

			} else {

				destination.add(sourceItem);
			}
		}

		return destination;

	}}
