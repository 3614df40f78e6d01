/*
 * Stand-in for the host program's param framework, which can't be had: what holds a struct's
 * fields.
 */
package com.tallarix.gear.param.structs;

import com.tallarix.gear.param.Param;

public interface ISubParamParent {

	/**
	 * The field of that name, or null.
	 */
	public Param<?> getParam(String name);
}
