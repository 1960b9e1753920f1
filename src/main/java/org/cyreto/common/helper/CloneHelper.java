/*
 * Makes deep copies of object graphs. cloneBean picks a path by runtime type: arrays, collections
 * and maps get new containers whose elements are cloned, while other objects that need cloning are
 * rebuilt. Four exact date classes are rebuilt from their time value; other beans get a new
 * instance through ReflectionHelper and are filled property by property, using PropertyInfo arrays
 * cached per class. An identity map records each source object and its copy before any recursion,
 * so shared references and cycles lead to one copy. The reflectionHelper field must be injected
 * before any clone call.
 */
package org.cyreto.common.helper;

import java.io.Closeable;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.cyreto.common.reflection.PropertyInfo;

@Singleton
public class CloneHelper {

	/**
	 * Serializes only the building of new cache entries; plain reads go through the synchronized
	 * map without this lock.
	 */
	private final static Object PROPERTIES_CACHE_LOCK = new Object();

	/**
	 * Shared by all instances and keyed by class identity; filled lazily by getPropertyInfos.
	 * Synchronized, because getPropertyInfos reads it outside its lock.
	 */
	private final static Map<Class<?>, PropertyInfo[]> PROPERTIES_CACHE = Collections
			.synchronizedMap(new IdentityHashMap<Class<?>, PropertyInfo[]>());

	/**
	 * Instance of reflection helper.
	 */
	@Inject
	protected ReflectionHelper reflectionHelper;

	/**
	 * Constructor.
	 */
	public CloneHelper() {
		super();
	}

	/**
	 * Each call starts an empty identity map, so copies made by separate calls share only what is
	 * kept as is: immutables, Closeables and map keys.
	 */
	public <T> T cloneBean(final T source) {
		final Map<Object, Object> instanceMap = new IdentityHashMap<Object, Object>();

		return cloneBean(source, instanceMap);
	}

	@SuppressWarnings("unchecked")
	public <T> T cloneBean(final T source, final Map<Object, Object> instanceMap) {
		T destination;

		if (source == null) {
			destination = null;
		} else if (instanceMap.containsKey(source)) {
			destination = (T) instanceMap.get(source);
		} else {
			final Class<?> sourceClass = source.getClass();

			if (sourceClass.isArray() == true) {
				final Class<?> componentType = sourceClass.getComponentType();
				// The flag comes from the declared component type: a String[] is copied with
				// arraycopy, but an Object[] holding Strings takes the per-element path.
				final boolean finalImmutable = this.reflectionHelper.isImmutable(componentType);

				destination = (T) cloneArray(source, componentType, finalImmutable, instanceMap);
			} else {

				if (Collection.class.isAssignableFrom(sourceClass) == true) {
					destination = (T) cloneCollection((Collection<?>) source, instanceMap);
				} else if (Map.class.isAssignableFrom(sourceClass) == true) {
					destination = (T) cloneMap((Map<?, ?>) source, instanceMap);
				} else if (isCloneRequired(sourceClass) == true) {
					destination = clone(source, instanceMap);
				} else {
					destination = source;
				}

			}

		}

		return destination;
	}

	/**
	 * Date copies are only recorded. For other objects the copy is recorded before cloneProperties
	 * runs, so a property that leads back to the source resolves to the destination instead of
	 * recursing without end.
	 */
	protected <T> T clone(final T source, final Map<Object, Object> instanceMap) {
		T destination;

		destination = createCustomClone(source, instanceMap);

		if (destination != null) {
			instanceMap.put(source, destination);
		} else {
			destination = createClone(source);
			instanceMap.put(source, destination);

			cloneProperties(source, destination, instanceMap);
		}

		return destination;
	}

	/**
	 * Needs a public no-argument constructor; otherwise createObject throws a RuntimeException.
	 */
	protected <T> T createClone(final T source) {
		return (T) this.reflectionHelper.createObject(source.getClass());
	}

	@SuppressWarnings("unchecked")
	protected <T> T createCustomClone(final T source, final Map<Object, Object> instanceMap) {
		T destination = null;

		final Class<?> sourceClass = source.getClass();

		if (Date.class.isAssignableFrom(sourceClass) == true) {
			if (java.sql.Date.class == sourceClass) {
				destination = (T) new java.sql.Date(((java.sql.Date) source).getTime());
			} else if (Date.class == sourceClass) {
				destination = (T) new Date(((Date) source).getTime());
			} else if (Time.class == sourceClass) {
				destination = (T) new Time(((Time) source).getTime());
			} else if (Timestamp.class == sourceClass) {
				destination = (T) new Timestamp(((Timestamp) source).getTime());
			} else {
				destination = null;
			}

		}

		return destination;
	}

	/**
	 * Only properties that have both a getter and a setter are copied. Null values are skipped, so
	 * the destination keeps whatever its constructor set. Any failure from reflection or from a
	 * getter or setter is wrapped in a RuntimeException that names the class.
	 */
	protected <T> void cloneProperties(final T source, final T destination, final Map<Object, Object> instanceMap) {

		if (source != null) {

			if (destination == null) {
				throw new IllegalArgumentException("The destination bean is null");
			} else {

				try {
					final PropertyInfo[] propertyInfos = getPropertyInfos(source.getClass());

					for (final PropertyInfo propertyInfo : propertyInfos) {
						final Object value = propertyInfo.getReadMethod().invoke(source);

						if (value != null) {

							// The flags come from the declared property type. A property declared
							// as Object that holds a List takes the last branch, where cloneBean
							// still sends it to cloneCollection by its runtime type.
							if (propertyInfo.isImmutable()) {
								propertyInfo.getWriteMethod().invoke(destination, value);
							} else if (propertyInfo.isMap()) {
								propertyInfo.getWriteMethod().invoke(destination,
										cloneMap((Map<?, ?>) value, instanceMap));
							} else if (propertyInfo.isCollection()) {
								propertyInfo.getWriteMethod().invoke(destination,
										cloneCollection((Collection<?>) value, instanceMap));
							} else if (propertyInfo.isArray()) {
								// The component type comes from the runtime array, but the
								// immutability flag comes from the declared property type.
								final Class<?> componentType = value.getClass().getComponentType();
								propertyInfo.getWriteMethod().invoke(destination, cloneArray(value, componentType,
										propertyInfo.isComponentImmutable(), instanceMap));
							} else {
								propertyInfo.getWriteMethod().invoke(destination, cloneBean(value, instanceMap));
							}

						}

					}

				} catch (final Exception e) {
					throw new RuntimeException(
							"Can not clone bean '" + source.getClass().getCanonicalName() + "'", e);
				}

			}

		}

	}

	/**
	 * The copy has the source's runtime class, e.g. a LinkedHashSet yields a LinkedHashSet. It
	 * therefore needs a public no-argument constructor. Fixed-size and unmodifiable collections,
	 * e.g. from List.of or Arrays.asList, have non-public classes; their copy is a plain list or set.
	 */
	protected <T> Collection<T> createCollection(final Collection<T> sourceCollection) {
		Collection<T> destination;

		if (Modifier.isPublic(sourceCollection.getClass().getModifiers()) == true) {
			destination = this.reflectionHelper.createObject(sourceCollection.getClass());
		} else if (sourceCollection instanceof Set) {
			destination = new LinkedHashSet<T>();
		} else {
			destination = new ArrayList<T>();
		}

		return destination;
	}

	/**
	 * Like createCollection: an unmodifiable map, e.g. from Map.of, is copied into a plain map.
	 */
	protected <T, R> Map<T, R> createMap(final Map<T, R> sourceMap) {
		Map<T, R> destination;

		if (Modifier.isPublic(sourceMap.getClass().getModifiers()) == true) {
			destination = this.reflectionHelper.createObject(sourceMap.getClass());
		} else {
			destination = new LinkedHashMap<T, R>();
		}

		return destination;
	}

	/**
	 * Returns false for immutable classes and for Closeable ones, so streams and similar handles
	 * are shared between the source and the copy.
	 */
	protected boolean isCloneRequired(final Class<?> sourceClass) {
		boolean cloneRequired;

		if (this.reflectionHelper.isImmutable(sourceClass) == true) {
			cloneRequired = false;
		} else if (Closeable.class.isAssignableFrom(sourceClass) == true) {
			cloneRequired = false;
		} else {
			cloneRequired = true;
		}

		return cloneRequired;
	}

	/**
	 * When finalImmutable is true, elements are shared by System.arraycopy. Otherwise each element
	 * goes through cloneBean, which boxes primitive elements and stores the same value back.
	 */
	protected Object cloneArray(final Object source, final Class<?> componentType, final boolean finalImmutable,
			final Map<Object, Object> instanceMap) {
		Object destination;

		// Repeats cloneBean's lookup because cloneProperties calls this method directly.
		if (instanceMap.containsKey(source) == true) {
			destination = instanceMap.get(source);
		} else {
			final int length = Array.getLength(source);

			destination = Array.newInstance(componentType, length);
			// Registered before filling, so an Object[] that contains itself gets a copy that
			// contains that copy.
			instanceMap.put(source, destination);

			if (finalImmutable == true) {
				System.arraycopy(source, 0, destination, 0, length);
			} else {

				for (int i = 0; i < length; i++) {
					final Object component = Array.get(source, i);
					Array.set(destination, i, cloneBean(component, instanceMap));
				}

			}

		}

		return destination;
	}

	@SuppressWarnings("unchecked")
	protected <T> Collection<T> cloneCollection(final Collection<T> collection,
			final Map<Object, Object> instanceMap) {
		Collection<T> destination;

		// Registered before the loop for the same reason as in cloneArray: a collection that
		// reaches itself through its elements resolves to the copy.
		if (instanceMap.containsKey(collection) == true) {
			destination = (Collection<T>) instanceMap.get(collection);
		} else {
			destination = createCollection(collection);
			instanceMap.put(collection, destination);

			for (final T sourceItem : collection) {
				destination.add(cloneBean(sourceItem, instanceMap));
			}

		}

		return destination;
	}

	@SuppressWarnings("unchecked")
	protected <T, R> Map<T, R> cloneMap(final Map<T, R> map, final Map<Object, Object> instanceMap) {
		Map<T, R> destination;

		if (instanceMap.containsKey(map) == true) {
			destination = (Map<T, R>) instanceMap.get(map);
		} else {
			destination = createMap(map);
			instanceMap.put(map, destination);

			// Keys are put as the same references and only values are cloned. For example, a map
			// from bean to bean shares its key beans with the copy.
			for (final T sourceKey : map.keySet()) {
				final R sourceItem = map.get(sourceKey);
				destination.put(sourceKey, cloneBean(sourceItem, instanceMap));
			}

		}

		return destination;
	}

	/**
	 * Uses double-checked locking: an unlocked read first, then a second read under the lock, so
	 * concurrent first calls for a class build its entry once. The cached array itself is returned
	 * and is shared by every caller.
	 */
	protected PropertyInfo[] getPropertyInfos(final Class<?> sourceClass) {
		PropertyInfo[] propertyInfos = PROPERTIES_CACHE.get(sourceClass);

		if (propertyInfos == null) {

			synchronized (PROPERTIES_CACHE_LOCK) {

				try {
					propertyInfos = PROPERTIES_CACHE.get(sourceClass);

					if (propertyInfos == null) {
						final List<PropertyInfo> propertyInfoList = this.reflectionHelper
								.createPropertyInfos(sourceClass);
						propertyInfos = propertyInfoList.toArray(new PropertyInfo[propertyInfoList.size()]);

						PROPERTIES_CACHE.put(sourceClass, propertyInfos);
					}

				} catch (final Exception ex) {
					throw new RuntimeException("Can not create property infos", ex);
				}

			}

		}

		return propertyInfos;
	}

}
