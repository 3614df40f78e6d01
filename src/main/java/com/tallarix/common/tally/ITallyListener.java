package com.tallarix.common.tally;

/**
 * Told of each tally change that a tally service sends it.
 */
public interface ITallyListener {

	public void tallyUpdate(TallyEvent e);
}
