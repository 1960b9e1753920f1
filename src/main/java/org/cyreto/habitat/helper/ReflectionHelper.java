/*
 * Reflection utilities: gathering every field a class declares along its superclass chain, and
 * instantiating a class through its public no-arg constructor.
 */
package org.cyreto.habitat.helper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Singleton;

@Singleton
public class ReflectionHelper {

	public <T> Field[] getAllFields(Class<T> objectClass) {

		List<Field> fields = new ArrayList<Field>();

		this.addAllFields(fields, objectClass);

		return fields.toArray(new Field[fields.size()]);

	}

	/**
	 * Adds the class's own fields first and then recurses upward until getSuperclass returns null.
	 * Private and static fields are included.
	 */
	protected <T> void addAllFields(List<Field> fields, Class<T> objectClass) {

		fields.addAll(Arrays.asList(objectClass.getDeclaredFields()));

		if (objectClass.getSuperclass() != null) {

			this.addAllFields(fields, objectClass.getSuperclass());

		}
	}

	public <T> T createObject(Class<T> objectClass) {

		try {

			// getConstructor sees only public constructors, so a class whose no-arg constructor is
			// not public fails here wrapped in a RuntimeException.
			Constructor<T> defaultConstructor = objectClass.getConstructor();
			T obj = defaultConstructor.newInstance();

			return obj;

		} catch (Exception ex) {

			throw new RuntimeException("Can not create instance for class '" + objectClass.getName() + "'", ex);
		}

	}}
