/*
 * Stand-in for the host program's param framework, which can't be had: one value of a device,
 * at its object id.
 */
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

public abstract class Param<T> {

	/**
	 * Report: the device tells of a value; SetResponse: it answers a request to change one.
	 */
	public enum UpdateType { Report, SetResponse }

	private final Device owner;
	private final ObjectID oid;
	protected T value;

	protected Param(Device owner, ObjectID oid, T value) {
		this.owner = owner;
		this.oid = oid;
		this.value = value;
	}

	public ObjectID getOid() {
		return oid;
	}

	public Device getParamOwner() {
		return owner;
	}

	public T getValue() {
		return getValue(0);
	}

	/**
	 * The stand-in's params hold one element, at index 0.
	 */
	public T getValue(int index) {
		return value;
	}

	/**
	 * Sets the value that device reports or answers with.
	 */
	public abstract void setValue(Device device, Object newValue, UpdateType type) throws ParameterEncodingException;

	/**
	 * A new param of the same type and value at the oid, owned by owner. The stand-in has no links
	 * to keep, so the last two arguments are not used.
	 */
	public abstract Param<T> createLinkedCopy(Device owner, ObjectID oid, Object link, boolean persist);
}
