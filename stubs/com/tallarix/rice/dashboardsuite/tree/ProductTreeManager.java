/*
 * Stand-in for the host program's tree, which can't be had: the roots of its product tree, by name.
 */
package com.tallarix.rice.dashboardsuite.tree;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProductTreeManager {

	private final Map<String, TreeParent> roots = new ConcurrentHashMap<String, TreeParent>();

	/**
	 * The root of that name, made on first use.
	 */
	public TreeParent getProductTreeRoot(String name) {
		return roots.computeIfAbsent(name, key -> new TreeParent(key, null));
	}
}
