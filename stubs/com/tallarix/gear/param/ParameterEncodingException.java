/*
 * Stand-in for the host program's param framework, which can't be had: a value that a param can't
 * hold.
 */
package com.tallarix.gear.param;

public class ParameterEncodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParameterEncodingException(String message) {
		super(message);
	}
}
