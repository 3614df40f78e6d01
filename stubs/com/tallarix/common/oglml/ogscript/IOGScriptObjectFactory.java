/*
 * Stand-in for the host program's script framework, which can't be had: makes a global object that
 * scripts use by name, and the editor's templates for it.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

public interface IOGScriptObjectFactory {

	public Object getGlobalScriptTemplates(String name, IStyledElementContext context);

	public Object createGlobalObject(String name, IStyledElementContext context);
}
