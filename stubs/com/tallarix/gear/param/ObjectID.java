/*
 * Stand-in for the host program's param framework, which can't be had: a param's dotted object id.
 */
package com.tallarix.gear.param;

public class ObjectID {

	private final String oid;

	public ObjectID(String oid) {
		this.oid = oid;
	}

	@Override
	public String toString() {
		return oid;
	}
}
