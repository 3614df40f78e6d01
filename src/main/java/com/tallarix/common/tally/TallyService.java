package com.tallarix.common.tally;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tally service that the listeners feed. Events come from their threads, so one is kept and
 * sent at a time.
 */
public class TallyService implements ITallyService {

	private static final TallyService globalService = new TallyService();

	private final List<ITallyListener> listeners = new CopyOnWriteArrayList<ITallyListener>();
	private final Map<Integer, List<ITallyListener>> tallyListeners = new ConcurrentHashMap<Integer, List<ITallyListener>>();

	/**
	 * The latest event of each id, on any screen.
	 */
	private final Map<Integer, TallyEvent> states = new ConcurrentHashMap<Integer, TallyEvent>();

	/**
	 * The latest event of each id, by screen.
	 */
	private final Map<Integer, Map<Integer, TallyEvent>> screenStates = new ConcurrentHashMap<Integer, Map<Integer, TallyEvent>>();

	/**
	 * Returns the one service that the whole program shares.
	 */
	public static ITallyService getGlobalService() {
		return globalService;
	}

	@Override
	public void addTallyListener(ITallyListener listener) {
		listeners.add(listener);
	}

	@Override
	public void addTallyListener(int id, ITallyListener listener) {
		tallyListeners.computeIfAbsent(id, k -> new CopyOnWriteArrayList<ITallyListener>()).add(listener);
	}

	@Override
	public void removeTallyListener(ITallyListener listener) {
		listeners.remove(listener);
		for (List<ITallyListener> list : tallyListeners.values()) {
			list.remove(listener);
		}
	}

	@Override
	public synchronized void notifyTally(TallyEvent e) {
		states.put(e.getId(), e);
		screenStates.computeIfAbsent(e.getScreen(), k -> new ConcurrentHashMap<Integer, TallyEvent>()).put(e.getId(), e);
		for (ITallyListener listener : listeners) {
			listener.tallyUpdate(e);
		}
		List<ITallyListener> list = tallyListeners.get(e.getId());
		if (list != null) {
			for (ITallyListener listener : list) {
				listener.tallyUpdate(e);
			}
		}
	}

	@Override
	public TallyEvent getTallyState(int id) {
		return states.get(id);
	}

	@Override
	public TallyEvent getTallyState(int screen, int id) {
		Map<Integer, TallyEvent> screenState = screenStates.get(screen);
		return screenState == null ? null : screenState.get(id);
	}

	@Override
	public Integer[] getAllTallyIDs() {
		return states.keySet().toArray(new Integer[0]);
	}

	@Override
	public synchronized void clearAll() {
		states.clear();
		screenStates.clear();
	}
}
