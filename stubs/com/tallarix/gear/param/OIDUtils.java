/*
 * Stand-in for the host program's param framework, which can't be had.
 */
package com.tallarix.gear.param;

public class OIDUtils {

	public static ObjectID getFrom(String oid) {
		return new ObjectID(oid);
	}
}
