/*
 * Stand-in for the maker's connection library, which can't be had: what a listener hands the
 * bytes it receives to.
 */
package com.tallarix.common.connection.util;

public interface IDataProcessor {

	/**
	 * Handles the first length bytes of data and returns how many it used; a stream keeps the
	 * rest for its next read.
	 */
	public int process(byte[] data, int length);
}
