/*
 * Stand-in for the host program's device framework, which can't be had.
 */
package com.tallarix.gear.device;

public class ExternalObjectException extends Exception {

	private static final long serialVersionUID = 1L;
}
