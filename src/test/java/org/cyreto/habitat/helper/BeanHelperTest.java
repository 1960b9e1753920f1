package org.cyreto.habitat.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cyreto.genesis.impl.DefaultInjector;
import org.junit.jupiter.api.Test;

class BeanHelperTest {

	public static class Node {
		private String name;
		private Date created;
		private Node[] friends;
		private List<Object> children;
		private Node parent;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Date getCreated() {
			return created;
		}

		public void setCreated(Date created) {
			this.created = created;
		}

		public Node[] getFriends() {
			return friends;
		}

		public void setFriends(Node[] friends) {
			this.friends = friends;
		}

		public List<Object> getChildren() {
			return children;
		}

		public void setChildren(List<Object> children) {
			this.children = children;
		}

		public Node getParent() {
			return parent;
		}

		public void setParent(Node parent) {
			this.parent = parent;
		}
	}

	@Test
	void deepCopiesBeansArraysAndCollectionsAndEndsCycles() {
		BeanHelper beanHelper = new DefaultInjector().getInstance(BeanHelper.class);
		Node root = new Node();
		root.setName("root");
		root.setCreated(new Date(1000));
		Node child = new Node();
		child.setParent(root);
		root.setFriends(new Node[] { child });
		root.setChildren(new ArrayList<>(List.of(child, "text")));

		Node copy = beanHelper.cloneBean(root);

		assertNotSame(root, copy);
		assertEquals("root", copy.getName());
		assertSame(root.getCreated(), copy.getCreated());
		Node friendCopy = copy.getFriends()[0];
		assertNotSame(child, friendCopy);
		assertSame(copy, friendCopy.getParent());
		assertSame(friendCopy, copy.getChildren().get(0));
		assertSame("text", copy.getChildren().get(1));
	}

}
