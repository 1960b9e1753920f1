package org.cyreto.habitat.sync;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Keyed form of SynchronizedPropertyAccess: creates each named value of the given map once.
 */
public class SyncnronizedValueAcess<T>
{

	protected final Map<String, T> values;




	public SyncnronizedValueAcess(Map<String, T> values)
	{
		this.values = values;
	}




	public T getValue(String name)
	{
		return values.get(name);
	}


	public T getOrCreateValue(String name, Consumer<T> valueModifier)
	{
		return getOrCreateValue(name, () ->
		{
			// The modifier runs before the value is stored, so other threads only see it once it
			// is fully set up.
			T value = createValue();

			valueModifier.accept(value);

			return value;
		});
	}


	public T getOrCreateValue(String name, Supplier<T> valueSupplier)
	{
		// This first read is unlocked, so the map must allow reads while another thread puts.
		T value = getValue(name);

		if (value == null) 
		{
			synchronized (this) 
			{
				// Read again under the lock, so two threads that both miss create the value only
				// once.
				value = getValue(name);

				if (value == null) 
				{
					value = valueSupplier.get();

					values.put(name, value);
				}
			}
		}

		return value;
	}


	protected T createValue()
	{
		// Subclasses that use the modifier form must override this.
		throw new RuntimeException("Creation of value not implemented");
	}



}
