/*
 * Stand-in for the host program's script framework, which can't be had: the context of a panel's
 * elements, which closes what is handed to it when the panel closes.
 */
package com.tallarix.common.oglml.context;

import com.tallarix.common.util.IMustBeClosed;

public interface IStyledElementContext<T> {

	public void addElementToCleanUp(IMustBeClosed element);

	public void removeElementToCleanUp(IMustBeClosed element);

	public Object getAttribute(String name);
}
