package com.tallarix.common.tally;

/**
 * Keeps the latest state of every tally and tells its listeners of each change.
 */
public interface ITallyService {

	/**
	 * Listens to every tally.
	 */
	public void addTallyListener(ITallyListener listener);

	/**
	 * Listens to the tally with that id only.
	 */
	public void addTallyListener(int id, ITallyListener listener);

	public void removeTallyListener(ITallyListener listener);

	/**
	 * Keeps the event as its tally's state, then tells the listeners.
	 */
	public void notifyTally(TallyEvent e);

	/**
	 * The latest event of that id on any screen, or null.
	 */
	public TallyEvent getTallyState(int id);

	/**
	 * The latest event of that id on that screen, or null.
	 */
	public TallyEvent getTallyState(int screen, int id);

	public Integer[] getAllTallyIDs();

	/**
	 * Forgets every state; the listeners stay.
	 */
	public void clearAll();
}
