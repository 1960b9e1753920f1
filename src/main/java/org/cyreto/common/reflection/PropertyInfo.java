/*
 * Plain mutable record of one property, filled through its setters and read through its getters;
 * it checks nothing itself, so its values are only as right as whoever set them.
 */
package org.cyreto.common.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * What the clone helper needs to know of one bean property: its accessors and the kind of its
 * value.
 */
public class PropertyInfo {

	/**
	 * Null until set; nothing here requires both accessors to be present.
	 */
	private Method readMethod;

	private Method writeMethod;

	private Field field;

	/**
	 * These flags start false and are set one by one; nothing here keeps them consistent, so
	 * array, collection and map could all be true at once.
	 */
	private boolean array;

	private boolean componentImmutable;

	private boolean collection;

	private boolean map;

	private boolean immutable;

	public Method getReadMethod() {
		return this.readMethod;
	}

	public void setReadMethod(final Method readMethod) {
		this.readMethod = readMethod;
	}

	public Method getWriteMethod() {
		return this.writeMethod;
	}

	public void setWriteMethod(final Method writeMethod) {
		this.writeMethod = writeMethod;
	}

	public void setField(final Field field) {
		this.field = field;
	}

	public boolean isArray() {
		return this.array;
	}

	public void setArray(final boolean array) {
		this.array = array;
	}

	public boolean isComponentImmutable() {
		return this.componentImmutable;
	}

	public void setComponentImmutable(final boolean componentImmutable) {
		this.componentImmutable = componentImmutable;
	}

	public boolean isCollection() {
		return this.collection;
	}

	public void setCollection(final boolean collection) {
		this.collection = collection;
	}

	public boolean isMap() {
		return this.map;
	}

	public void setMap(final boolean map) {
		this.map = map;
	}

	public boolean isImmutable() {
		return this.immutable;
	}

	public void setImmutable(final boolean immutable) {
		this.immutable = immutable;
	}

}
