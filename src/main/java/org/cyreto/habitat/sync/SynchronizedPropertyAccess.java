/*
 * Wraps a getter and setter pair so that a missing (null) property value can be created and stored
 * under the monitor of this wrapper. Every creating method first reads without locking. If the
 * value is null, it reads again inside synchronized(this) and creates only when the value is still
 * null. A thread that waited on the lock therefore finds the value stored by the first thread and
 * skips creation.
 */
package org.cyreto.habitat.sync;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class SynchronizedPropertyAccess<R, T>
{

	protected final R object;
	protected final Supplier<T> getterInvocation;
	protected final Consumer<T> setterInvocation;




	public SynchronizedPropertyAccess(R object, Supplier<T> getterInvocation, Consumer<T> setterInvocation)
	{
		this.object = object;
		this.getterInvocation = getterInvocation;
		this.setterInvocation = setterInvocation;
	}




	public T get()
	{
		return getterInvocation.get();
	}


	public boolean isDefined()
	{
		// The getter is called on every check; nothing is cached here.
		return getterInvocation.get() != null;
	}


	public T getOrCreate(Supplier<T> valueSupplier)
	{
		T value = get();

		if (value == null) 
		{
			synchronized (this) 
			{
				// This second read inside the lock is what stops two threads that both saw null
				// from both creating a value.
				value = get();

				if (value == null) 
				{
					value = valueSupplier.get();

					setterInvocation.accept(value);
				}
			}
		}

		return value;
	}


	/**
	 * The value comes from create(), which throws in this class unless a subclass overrides it.
	 * The modifier runs before the setter, so the value is set up before it becomes readable
	 * through the getter.
	 */
	public T getOrCreate(Consumer<T> valueModifier)
	{
		T value = get();

		if (value == null) 
		{
			synchronized (this) 
			{
				value = get();

				if (value == null) 
				{
					value = create();

					valueModifier.accept(value);
					setterInvocation.accept(value);
				}
			}
		}

		return value;
	}


	public void createAndSet(Supplier<T> valueSupplier)
	{
		T value = get();

		if (value == null) 
		{
			synchronized (this) 
			{
				value = get();

				if (value == null) 
				{
					value = valueSupplier.get();

					setterInvocation.accept(value);
				}
			}
		}
	}




	/**
	 * The consumer receives the owning object and must store the value itself, because the setter
	 * is not called here.
	 */
	public void create(Consumer<R> valueConsumer)
	{
		T value = get();

		if (value == null) 
		{
			synchronized (this) 
			{
				value = get();

				if (value == null) 
				{
					valueConsumer.accept(object);
				}
			}
		}
	}


	protected T create()
	{
		throw new RuntimeException("Creation of value not implemented");
	}



}
