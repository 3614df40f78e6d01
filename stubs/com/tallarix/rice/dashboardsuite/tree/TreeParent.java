/*
 * Stand-in for the host program's tree, which can't be had: a named node and its children.
 */
package com.tallarix.rice.dashboardsuite.tree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TreeParent {

	private final String name;
	private TreeParent parent;
	private final List<TreeParent> children = new CopyOnWriteArrayList<TreeParent>();

	public TreeParent(String name, TreeParent parent) {
		this.name = name;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public TreeParent getParent() {
		return parent;
	}

	public List<TreeParent> getChildren() {
		return children;
	}

	/**
	 * Makes this the child's parent, moving it from any other.
	 */
	public void addChild(TreeParent child) {
		if (child.parent != null) {
			child.parent.children.remove(child);
		}
		child.parent = this;
		children.add(child);
	}
}
