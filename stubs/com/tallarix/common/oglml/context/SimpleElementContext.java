/*
 * Stand-in for the host program's script framework, which can't be had: the context that the
 * example host gives its scripts. Its "OGScriptUtils" attribute prints debug lines.
 */
package com.tallarix.common.oglml.context;

import com.tallarix.common.oglml.ogscript.IOGScriptUtils;
import com.tallarix.common.util.IMustBeClosed;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleElementContext implements IStyledElementContext<Object> {

	private final List<IMustBeClosed> elements = new CopyOnWriteArrayList<IMustBeClosed>();
	private final IOGScriptUtils utils;

	public SimpleElementContext(PrintStream debug) {
		utils = message -> debug.println(message);
	}

	@Override
	public void addElementToCleanUp(IMustBeClosed element) {
		elements.add(element);
	}

	@Override
	public void removeElementToCleanUp(IMustBeClosed element) {
		elements.remove(element);
	}

	@Override
	public Object getAttribute(String name) {
		return "OGScriptUtils".equals(name) ? utils : null;
	}

	/**
	 * Closes every element handed to the context, as the host does when a panel closes.
	 */
	public void close() {
		for (IMustBeClosed element : elements) {
			element.close();
		}
	}
}
