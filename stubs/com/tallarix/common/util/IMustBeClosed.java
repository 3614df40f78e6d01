/*
 * Stand-in for the maker's util library, which can't be had: something its owner must close.
 */
package com.tallarix.common.util;

public interface IMustBeClosed {

	public void close();
}
