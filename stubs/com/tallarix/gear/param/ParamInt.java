/*
 * Stand-in for the host program's param framework, which can't be had: an int param.
 */
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

public class ParamInt extends ParamNumber<Integer> {

	public ParamInt(Device owner, ObjectID oid, Integer value) {
		super(owner, oid, value);
	}

	@Override
	public void setValue(Device device, Object newValue, UpdateType type) throws ParameterEncodingException {
		if (!(newValue instanceof Number)) {
			throw new ParameterEncodingException(getOid() + " takes a number, not " + newValue);
		}
		value = ((Number) newValue).intValue();
	}

	@Override
	public ParamInt createLinkedCopy(Device owner, ObjectID oid, Object link, boolean persist) {
		return new ParamInt(owner, oid, value);
	}
}
