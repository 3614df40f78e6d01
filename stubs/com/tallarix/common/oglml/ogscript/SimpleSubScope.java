/*
 * Stand-in for the host program's script framework, which can't be had: a Rhino scope with the
 * standard objects, for a call that has none. Make it inside a Rhino context.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class SimpleSubScope extends ScriptableObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The stand-in's scope holds nothing of the element context.
	 */
	public SimpleSubScope(IStyledElementContext<?> context) {
		Context.getCurrentContext().initStandardObjects(this);
	}

	@Override
	public String getClassName() {
		return "SimpleSubScope";
	}
}
