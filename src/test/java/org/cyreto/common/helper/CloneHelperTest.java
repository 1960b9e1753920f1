/*
 * Builds a Node graph with shared and cyclic references, clones it through a CloneHelper made by
 * an injector with no modules, and checks which values the copy shares and which it copies, and
 * that the copy keeps the original's shape.
 */
package org.cyreto.common.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.cyreto.genesis.impl.DefaultInjector;
import org.junit.jupiter.api.Test;

public class CloneHelperTest {

	public enum Status {
		/**
		 * CLOSED has a body, so its class is an anonymous subclass of Status; the last assertion
		 * checks such a constant is still not copied.
		 */
		OPEN, CLOSED {
			// a constant with a body has a class of its own
		}
	}

	/**
	 * Has one property of each shape the clone must handle: string, enum, date, int array, object
	 * array, list, map, back reference and stream.
	 */
	public static class Node {
		private String name;
		private Status status;
		private Date created;
		private int[] numbers;
		private Node[] friends;
		private List<Node> children;
		private Map<String, Node> byName;
		private Node parent;
		private InputStream resource;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Status getStatus() {
			return status;
		}

		public void setStatus(Status status) {
			this.status = status;
		}

		public Date getCreated() {
			return created;
		}

		public void setCreated(Date created) {
			this.created = created;
		}

		public int[] getNumbers() {
			return numbers;
		}

		public void setNumbers(int[] numbers) {
			this.numbers = numbers;
		}

		public Node[] getFriends() {
			return friends;
		}

		public void setFriends(Node[] friends) {
			this.friends = friends;
		}

		public List<Node> getChildren() {
			return children;
		}

		public void setChildren(List<Node> children) {
			this.children = children;
		}

		public Map<String, Node> getByName() {
			return byName;
		}

		public void setByName(Map<String, Node> byName) {
			this.byName = byName;
		}

		public Node getParent() {
			return parent;
		}

		public void setParent(Node parent) {
			this.parent = parent;
		}

		public InputStream getResource() {
			return resource;
		}

		public void setResource(InputStream resource) {
			this.resource = resource;
		}
	}

	@Test
	void deepCopiesAGraphAndKeepsItsShape() {
		CloneHelper cloneHelper = new DefaultInjector().getInstance(CloneHelper.class);
		Node root = new Node();
		root.setName("root");
		root.setStatus(Status.OPEN);
		// A Timestamp in a Date property: the copy must keep the subclass.
		root.setCreated(new Timestamp(1000));
		root.setNumbers(new int[] { 1, 2 });
		root.setResource(new ByteArrayInputStream(new byte[0]));
		Node child = new Node();
		child.setParent(root);
		// List.of and Map.of give unmodifiable containers, yet the copy still holds a copied
		// child, so their contents get rebuilt.
		root.setChildren(List.of(child));
		root.setByName(Map.of("child", child));
		// The array holds root itself, a cycle back to the object being cloned.
		root.setFriends(new Node[] { child, root });

		Node copy = cloneHelper.cloneBean(root);

		assertNotSame(root, copy);
		// Strings, enums and the stream are shared with the original, not copied.
		assertSame(root.getName(), copy.getName());
		assertSame(Status.OPEN, copy.getStatus());
		assertSame(root.getResource(), copy.getResource());
		assertInstanceOf(Timestamp.class, copy.getCreated());
		assertNotSame(root.getCreated(), copy.getCreated());
		assertEquals(root.getCreated(), copy.getCreated());
		assertNotSame(root.getNumbers(), copy.getNumbers());
		assertArrayEquals(root.getNumbers(), copy.getNumbers());
		Node childCopy = copy.getChildren().get(0);
		assertNotSame(child, childCopy);
		// Every path to the child, through parent, map and array, leads to one copy, so each
		// original object is copied once.
		assertSame(copy, childCopy.getParent());
		assertSame(childCopy, copy.getByName().get("child"));
		assertSame(childCopy, copy.getFriends()[0]);
		assertSame(copy, copy.getFriends()[1]);
		assertSame(Status.CLOSED, cloneHelper.cloneBean(new ArrayList<>(List.of(Status.CLOSED))).get(0));
	}

}
