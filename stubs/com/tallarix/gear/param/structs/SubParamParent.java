/*
 * Stand-in for the host program's param framework, which can't be had: a struct's fields, by name.
 */
package com.tallarix.gear.param.structs;

import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class SubParamParent implements ISubParamParent {

	private final ObjectID oid;
	private final Map<String, Param<?>> params = new ConcurrentSkipListMap<String, Param<?>>();

	public SubParamParent(ObjectID oid) {
		this.oid = oid;
	}

	/**
	 * The oid of the field of that name: the struct's oid, a dot and the name.
	 */
	public ObjectID createFullOid(String name) {
		return OIDUtils.getFrom(oid + "." + name);
	}

	public void putParam(String name, Param<?> param) {
		params.put(name, param);
	}

	@Override
	public Param<?> getParam(String name) {
		return params.get(name);
	}

	/**
	 * The fields, in the order of their names.
	 */
	public Map<String, Param<?>> getParams() {
		return params;
	}
}
