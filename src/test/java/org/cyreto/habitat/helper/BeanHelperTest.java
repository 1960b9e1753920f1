/*
 * Checks that cloneBean copies a Node graph deeply. Nodes and the list are new objects, while the
 * enum and Date values are shared. A child that points back to root ends up pointing at the copy,
 * so the cycle is closed and not followed forever. The same child reached through an array and
 * through a list maps to a single copy.
 */
package org.cyreto.habitat.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Date;
import java.util.List;

import org.cyreto.common.helper.CloneHelperTest.Node;
import org.cyreto.common.helper.CloneHelperTest.Status;
import org.cyreto.genesis.impl.DefaultInjector;
import org.junit.jupiter.api.Test;

class BeanHelperTest {

	@Test
	void deepCopiesBeansArraysAndCollectionsAndEndsCycles() {
		// An injector built with no modules is enough to get a BeanHelper.
		BeanHelper beanHelper = new DefaultInjector().getInstance(BeanHelper.class);
		Node root = new Node();
		root.setName("root");
		root.setStatus(Status.CLOSED);
		root.setCreated(new Date(1000));
		Node child = new Node();
		// child refers back to root and is reached from root both through the array and through
		// the list, which closes a cycle.
		child.setParent(root);
		root.setFriends(new Node[] { child });
		root.setChildren(List.of(child));

		Node copy = beanHelper.cloneBean(root);

		assertNotSame(root, copy);
		assertEquals("root", copy.getName());
		assertSame(Status.CLOSED, copy.getStatus());
		// The Date is kept by reference, not copied.
		assertSame(root.getCreated(), copy.getCreated());
		Node friendCopy = copy.getFriends()[0];
		assertNotSame(child, friendCopy);
		// The back reference ends at the copy of root, not at the original.
		assertSame(copy, friendCopy.getParent());
		assertNotSame(root.getChildren(), copy.getChildren());
		// The child reached through the list is the same copy as the one reached through the
		// array.
		assertSame(friendCopy, copy.getChildren().get(0));
	}

}
