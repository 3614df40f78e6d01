/*
 * Stand-in for the host program's param framework, which can't be had: a text param.
 */
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

public class ParamString extends Param<String> {

	public ParamString(Device owner, ObjectID oid, String value) {
		super(owner, oid, value);
	}

	@Override
	public void setValue(Device device, Object newValue, UpdateType type) {
		value = newValue == null ? null : newValue.toString();
	}

	@Override
	public ParamString createLinkedCopy(Device owner, ObjectID oid, Object link, boolean persist) {
		return new ParamString(owner, oid, value);
	}
}
