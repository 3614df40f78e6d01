/*
 * Stand-in for the host program's script framework, which can't be had: the factories of scripts'
 * global objects, by name.
 */
package com.tallarix.common.oglml.ogscript;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OGScriptObjectFactoryRegistry {

	private static final OGScriptObjectFactoryRegistry instance = new OGScriptObjectFactoryRegistry();

	private final Map<String, IOGScriptObjectFactory> factories = new ConcurrentHashMap<String, IOGScriptObjectFactory>();

	public static OGScriptObjectFactoryRegistry getDefault() {
		return instance;
	}

	public void registerFactory(String name, IOGScriptObjectFactory factory) {
		factories.put(name, factory);
	}

	/**
	 * Removes the factory while it is the one registered under the name.
	 */
	public void unregisterFactory(String name, IOGScriptObjectFactory factory) {
		factories.remove(name, factory);
	}

	public IOGScriptObjectFactory getFactory(String name) {
		return factories.get(name);
	}
}
