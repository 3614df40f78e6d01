/*
 * Stand-in for the host program's script framework, which can't be had: the "ogscript" helper of
 * scripts.
 */
package com.tallarix.common.oglml.ogscript;

public interface IOGScriptUtils {

	public void debug(String message);
}
