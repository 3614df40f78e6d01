/*
 * Stand-in for the host program's param framework, which can't be had: a number param.
 */
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

public abstract class ParamNumber<T extends Number> extends Param<T> {

	protected ParamNumber(Device owner, ObjectID oid, T value) {
		super(owner, oid, value);
	}
}
