/*
 * Stand-in for the host program's param framework, which can't be had: a param of named fields.
 * Its value is its SubParamParent.
 */
package com.tallarix.gear.param.structs;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.Map;

public class ParamStruct extends Param<ISubParamParent> {

	/**
	 * Holds a field that may not be there yet.
	 */
	public interface ISubParamHolder {

		public Param<?> getParam();
	}

	public ParamStruct(Device owner, ObjectID oid) {
		super(owner, oid, new SubParamParent(oid));
	}

	/**
	 * Holds the field of that name of element index; its getParam() is null while there is none.
	 */
	public ISubParamHolder getParam(int index, String name) {
		return () -> getValue(index).getParam(name);
	}

	/**
	 * A map sets the fields that its keys name; the struct itself, as the default echo of a set
	 * request sends it, changes nothing.
	 */
	@Override
	public void setValue(Device device, Object newValue, UpdateType type) throws ParameterEncodingException {
		if (newValue instanceof Map) {
			for (Map.Entry<?, ?> field : ((Map<?, ?>) newValue).entrySet()) {
				Param<?> param = value.getParam(String.valueOf(field.getKey()));
				if (param != null) {
					param.setValue(device, field.getValue(), type);
				}
			}
		} else if (newValue != value) {
			throw new ParameterEncodingException(getOid() + " takes a map of its fields, not " + newValue);
		}
	}

	/**
	 * A new struct at the oid, with a copy of each field under it.
	 */
	@Override
	public ParamStruct createLinkedCopy(Device owner, ObjectID oid, Object link, boolean persist) {
		ParamStruct copy = new ParamStruct(owner, oid);
		SubParamParent fields = (SubParamParent) copy.value;
		for (Map.Entry<String, Param<?>> field : ((SubParamParent) value).getParams().entrySet()) {
			fields.putParam(field.getKey(), field.getValue().createLinkedCopy(owner, fields.createFullOid(field.getKey()), link, persist));
		}
		return copy;
	}
}
