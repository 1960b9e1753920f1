/*
 * Provides reflection utilities. It collects fields across a class hierarchy, searches declared
 * methods up the superclass chain, and instantiates classes through their public no-argument
 * constructor. It also derives and loads a companion class name from a type, builds PropertyInfo
 * descriptors for bean properties that have both a getter and a setter, and decides immutability.
 * The only state is the static FINAL_IMMUTABLES set, filled in the static block and read by
 * isImmutable.
 */
package org.cyreto.common.helper;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.inject.Singleton;

import org.cyreto.common.reflection.PropertyInfo;

@Singleton
public class ReflectionHelper {

	/**
	 * Set of immutable classes.
	 */
	protected final static Set<Class<?>> FINAL_IMMUTABLES = new HashSet<Class<?>>();

	/**
	 * Constructor.
	 */
	public ReflectionHelper() {
		super();
	}

	/**
	 * Static initialization.
	 */
	static {
		// String
		FINAL_IMMUTABLES.add(String.class);

		// Wrapper
		FINAL_IMMUTABLES.add(Boolean.class);
		FINAL_IMMUTABLES.add(Character.class);
		FINAL_IMMUTABLES.add(Byte.class);
		FINAL_IMMUTABLES.add(Short.class);
		FINAL_IMMUTABLES.add(Integer.class);
		FINAL_IMMUTABLES.add(Long.class);
		FINAL_IMMUTABLES.add(Float.class);
		FINAL_IMMUTABLES.add(Double.class);

		// Others
		FINAL_IMMUTABLES.add(Locale.class);
		// Only exact classes match in isImmutable, so a subclass of BigInteger or BigDecimal
		// counts as mutable and CloneHelper copies it through its properties.
		FINAL_IMMUTABLES.add(UUID.class);
		FINAL_IMMUTABLES.add(BigInteger.class);
		FINAL_IMMUTABLES.add(BigDecimal.class);

		// Java 8 Date API
		FINAL_IMMUTABLES.add(LocalDate.class);
		FINAL_IMMUTABLES.add(LocalDateTime.class);
		FINAL_IMMUTABLES.add(OffsetDateTime.class);
		FINAL_IMMUTABLES.add(ZonedDateTime.class);
	}

	/**
	 * getAllFields lists subclass fields before superclass ones and putIfAbsent keeps the first,
	 * so a subclass field hides a same-named superclass field. For example, if B extends A and
	 * both declare id, the map holds B's field.
	 */
	public <T> Map<String, Field> getFieldMap(final Class<T> objectClass) {
		final Map<String, Field> fieldMap = new HashMap<String, Field>();
		final Field[] fields = getAllFields(objectClass);

		for (final Field field : fields) {
			fieldMap.putIfAbsent(field.getName(), field);
		}

		return fieldMap;
	}

	public <T> Field[] getAllFields(final Class<T> objectClass) {
		final List<Field> fields = new ArrayList<Field>();

		addAllFields(fields, objectClass);

		return fields.toArray(new Field[fields.size()]);
	}

	/**
	 * Takes private and static fields of every level. The recursion stops where getSuperclass
	 * returns null, which happens at Object, at interfaces and at primitives.
	 */
	protected <T> void addAllFields(final List<Field> fields, final Class<T> objectClass) {
		fields.addAll(Arrays.asList(objectClass.getDeclaredFields()));

		if (objectClass.getSuperclass() != null) {
			addAllFields(fields, objectClass.getSuperclass());
		}

	}

	/**
	 * Follows superclasses only, not interfaces, and includes private methods. Within one class it
	 * returns the first match in getDeclaredMethods order. It returns null when nothing matches or
	 * when objectClass is null.
	 */
	public Method findFirstDeclaredMethod(final Class<?> objectClass, final Predicate<Method> predicate) {

		if (objectClass != null) {

			Class<?> currentClass = objectClass;

			while (currentClass != null) {
				final Method[] methods = currentClass.getDeclaredMethods();

				for (final Method currentMethod : methods) {

					if (predicate.test(currentMethod) == true) {
						return currentMethod;
					}

				}

				currentClass = currentClass.getSuperclass();
			}

		}

		return null;
	}

	/**
	 * Any failure, including an exception thrown by the constructor itself or a missing public
	 * no-argument constructor, is wrapped in a RuntimeException.
	 */
	public <T> T createObject(final Class<T> objectClass) {

		try {
			final Constructor<T> defaultConstructor = objectClass.getConstructor();
			final T obj = defaultConstructor.newInstance();

			return obj;
		} catch (final Exception ex) {
			throw new RuntimeException("Can not create instance for class '" + objectClass.getName() + "'", ex);
		}

	}

	/**
	 * Example: for type a.b.Outer$Inner, packagePostFix impl and namePostFix Impl, the name
	 * becomes a.b.impl.Outer$InnerImpl. If either postfix is null, that part of the name is left
	 * unchanged.
	 */
	public <T> Class<? extends T> findClassWithPostfix(final ClassLoader classLoader, final Class<T> type,
			final String packagePostFix, final String namePostFix) {
		final String className = type.getName();
		final String packagePart;
		String classPart;

		final int lastDotIndex = className.lastIndexOf('.');

		if (lastDotIndex >= 0) {
			packagePart = className.substring(0, lastDotIndex);
			classPart = className.substring(lastDotIndex + 1);
		} else {
			packagePart = null;
			classPart = className;
		}

		// Splits at the last dollar sign only, so Outer$Mid$Inner gives the parent Outer$Mid and
		// the class part Inner.
		final int lastDollarIndex = classPart.lastIndexOf('$');
		final String parentClassPart;

		if (lastDollarIndex >= 0) {
			parentClassPart = classPart.substring(0, lastDollarIndex);
			classPart = classPart.substring(lastDollarIndex + 1);
		} else {
			parentClassPart = null;
		}

		final String customPackage;

		if ((packagePart != null) && (packagePart.length() > 0)) {

			if (packagePostFix != null) {
				customPackage = packagePart + "." + packagePostFix;
			} else {
				customPackage = packagePart;
			}

		} else if (packagePostFix != null) {
			customPackage = packagePostFix;
		} else {
			customPackage = null;
		}

		String customClass = null;

		if (namePostFix != null) {
			customClass = classPart + namePostFix;
		} else {
			customClass = classPart;
		}

		if (parentClassPart != null) {
			customClass = parentClassPart + "$" + customClass;
		}

		String customClassName = null;

		if (customPackage != null) {
			customClassName = customPackage + "." + customClass;
		} else {
			customClassName = customClass;
		}

		// A missing class yields null, so callers can treat the companion class as optional; any
		// other failure throws a RuntimeException.
		try {
			return load(classLoader, customClassName);
		} catch (final ClassNotFoundException ex) {
			// ignore
			return null;
		} catch (final Exception ex) {
			throw new RuntimeException("Can not find class with postfix '" + customClassName + "'");
		}

	}

	@SuppressWarnings("unchecked")
	public <T> Class<T> load(final ClassLoader classLoader, final String className) throws ClassNotFoundException {
		// The cast is unchecked, so the caller must make sure the loaded class fits T.
		return (Class<T>) classLoader.loadClass(className);
	}

	/**
	 * Introspector also reports inherited properties, such as class from Object, which has no
	 * setter and is dropped by createPropertyInfo. Fields are matched by property name, so a
	 * property whose backing field has a different name gets no field.
	 */
	public List<PropertyInfo> createPropertyInfos(final Class<?> sourceClass) {

		try {
			final List<PropertyInfo> propertyInfoList = new ArrayList<PropertyInfo>();

			final BeanInfo beanInfo = Introspector.getBeanInfo(sourceClass);
			final PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();

			final Map<String, Field> fields = getFieldMap(sourceClass);

			for (final PropertyDescriptor pd : propertyDescriptors) {
				final PropertyInfo propertyInfo = createPropertyInfo(pd);

				if (propertyInfo != null) {
					final Field field = fields.get(pd.getName());

					if (field != null) {
						propertyInfo.setField(field);
					}

					propertyInfoList.add(propertyInfo);
				}

			}

			return propertyInfoList;
		} catch (final Exception ex) {
			throw new RuntimeException("Can not create property info list", ex);
		}

	}

	/**
	 * Returns null unless the property has both a read and a write method.
	 */
	public PropertyInfo createPropertyInfo(final PropertyDescriptor pd) {
		final Method readMethod = pd.getReadMethod();

		if (readMethod != null) {
			final Method writeMethod = pd.getWriteMethod();

			if (writeMethod != null) {
				final Class<?> valueClass = pd.getPropertyType();

				return createPropertyInfo(valueClass, readMethod, writeMethod);
			} else {
				return null;
			}

		} else {
			return null;
		}

	}

	/**
	 * At most one flag is set, and arrays are checked first. Primitive types get no flag.
	 * CloneHelper then passes the boxed value to cloneBean, which returns it as is because the
	 * wrapper classes are in FINAL_IMMUTABLES; an int property, for example, is copied unchanged.
	 */
	public PropertyInfo createPropertyInfo(final Class<?> valueClass, final Method readMethod,
			final Method writeMethod) {
		final PropertyInfo propertyInfo = new PropertyInfo();

		propertyInfo.setReadMethod(readMethod);
		propertyInfo.setWriteMethod(writeMethod);

		if (valueClass.isArray()) {
			propertyInfo.setArray(true);
			propertyInfo.setComponentImmutable(isImmutable(valueClass.getComponentType()));
		} else if (Collection.class.isAssignableFrom(valueClass) == true) {
			propertyInfo.setCollection(true);
		} else if (Map.class.isAssignableFrom(valueClass) == true) {
			propertyInfo.setMap(true);
		} else {

			if (isImmutable(valueClass) == true) {
				propertyInfo.setImmutable(isImmutable(valueClass));
			}

		}

		return propertyInfo;
	}

	/**
	 * Primitives are reported as not immutable. Enums, including the classes of constants with a
	 * body of their own, and the exact classes in FINAL_IMMUTABLES are immutable.
	 */
	public boolean isImmutable(final Class<?> valueClass) {
		boolean immutable;

		// Because primitives return false here, arrays of primitives take CloneHelper's
		// per-element path.
		if (valueClass.isPrimitive()) {
			immutable = false;
		} else if (Enum.class.isAssignableFrom(valueClass)) {
			immutable = true;
		} else {
			immutable = FINAL_IMMUTABLES.contains(valueClass) == true;
		}

		return immutable;
	}

}
