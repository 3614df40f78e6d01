/*
 * Stand-in for the host program's device framework, which can't be had: builds a device's params
 * from the payload of its JSON file. Each member names a param by its oid and gives its value: a
 * number makes an int param, text a text param, and an object a struct of those fields.
 */
package com.tallarix.gear.device.json;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.param.structs.SubParamParent;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonDeviceLink {

	private static final JsonDeviceLink instance = new JsonDeviceLink();

	public static JsonDeviceLink getDefault() {
		return instance;
	}

	/**
	 * Replaces every param of the device with those of the payload.
	 */
	public void initDevice(Device device, Map<String, Object> payload) {
		Map<String, Param<?>> params = new LinkedHashMap<String, Param<?>>();
		for (Map.Entry<String, Object> entry : payload.entrySet()) {
			params.put(entry.getKey(), createParam(device, OIDUtils.getFrom(entry.getKey()), entry.getValue()));
		}
		device.setParams(params);
	}

	private Param<?> createParam(Device device, ObjectID oid, Object value) {
		if (value instanceof Map) {
			ParamStruct struct = new ParamStruct(device, oid);
			SubParamParent fields = (SubParamParent) struct.getValue();
			for (Map.Entry<?, ?> field : ((Map<?, ?>) value).entrySet()) {
				String name = field.getKey().toString();
				fields.putParam(name, createParam(device, fields.createFullOid(name), field.getValue()));
			}
			return struct;
		}
		if (value instanceof Number) {
			return new ParamInt(device, oid, ((Number) value).intValue());
		}
		return new ParamString(device, oid, (String) value);
	}
}
