/*
 * Checks lazy creation through SynchronizedPropertyAccess over a field that two lambdas read and
 * write. access builds an instance whose create() makes an ArrayList. The first getOrCreate
 * creates the list, sets it up and stores it. Later getOrCreate, createAndSet and create calls all
 * leave that same list in place. A second holder shows create filling an empty field through the
 * owner, and an instance without its own create() throws on getOrCreate.
 */
package org.cyreto.habitat.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SynchronizedPropertyAccessTest {

	static class Holder {
		List<String> value;
	}

	private static SynchronizedPropertyAccess<Holder, List<String>> access(Holder holder) {
		// The getter and setter lambdas are the only way to reach the field; the overridden
		// create() supplies the new list when the field is empty.
		return new SynchronizedPropertyAccess<>(holder, () -> holder.value, value -> holder.value = value) {
			@Override
			protected List<String> create() {
				return new ArrayList<>();
			}
		};
	}

	@Test
	void createsTheValueOnce() {
		Holder holder = new Holder();
		SynchronizedPropertyAccess<Holder, List<String>> property = access(holder);

		// The consumer sets up the new list, and the field then holds that list with its entry.
		List<String> created = property.getOrCreate(value -> value.add("set up"));
		assertEquals(List.of("set up"), holder.value);
		// A value already exists, so the same list comes back and the supplier is not used.
		assertSame(created, property.getOrCreate(() -> new ArrayList<>()));
		property.createAndSet(() -> new ArrayList<>());
		property.create(owner -> owner.value = new ArrayList<>());
		// Neither createAndSet nor create replaced the existing list.
		assertSame(created, holder.value);

		Holder other = new Holder();
		access(other).create(owner -> owner.value = List.of("by owner"));
		assertEquals(List.of("by owner"), other.value);
		// No create() override and a getter that always returns null, so nothing can supply a
		// value.
		SynchronizedPropertyAccess<Holder, List<String>> plain = new SynchronizedPropertyAccess<>(other, () -> null, value -> {
		});
		assertThrows(RuntimeException.class, () -> plain.getOrCreate(value -> value.add("x")));
	}

}
