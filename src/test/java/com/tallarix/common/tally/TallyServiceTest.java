/*
 * Checks one private TallyService instance, not the global one. Listeners for all ids and for one
 * id hear events in notify order, and removing a listener stops only that one. States are kept per
 * id and per screen until clearAll, which keeps the listeners.
 */
package com.tallarix.common.tally;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TallyServiceTest {

	private final TallyService service = new TallyService();

	private TallyEvent event(int screen, int id) {
		// Only screen and id vary between these events, so the tests tell events apart by
		// identity, not by content.
		return new TallyEventTSL5(service, screen, id, "T" + id, 1, 0, 0, 3);
	}

	@Test
	public void listenersHearTheirTalliesUntilRemoved() {
		List<Integer> all = new ArrayList<Integer>();
		List<Integer> two = new ArrayList<Integer>();
		ITallyListener allListener = e -> all.add(e.getId());
		service.addTallyListener(allListener);
		service.addTallyListener(2, e -> two.add(e.getId()));
		service.notifyTally(event(-1, 1));
		service.notifyTally(event(-1, 2));
		// The id-2 listener stays, so the third event reaches only it: all ends as [1, 2] and two
		// gets 2 twice.
		service.removeTallyListener(allListener);
		service.notifyTally(event(-1, 2));
		assertEquals(List.of(1, 2), all);
		assertEquals(List.of(2, 2), two);
	}

	@Test
	public void statesAreFoundByScreenAndClearedWithTheListenersKept() {
		List<TallyEvent> heard = new ArrayList<TallyEvent>();
		service.addTallyListener(heard::add);
		TallyEvent onScreen1 = event(1, 7);
		TallyEvent onScreen2 = event(2, 7);
		service.notifyTally(onScreen1);
		service.notifyTally(onScreen2);
		assertSame(onScreen1, service.getTallyState(1, 7));
		// Both events have id 7, so the state for any screen is the later, screen 2 event, while
		// screen 1 keeps its own.
		assertSame(onScreen2, service.getTallyState(7));
		assertNull(service.getTallyState(3, 7));
		assertArrayEquals(new Integer[] { 7 }, service.getAllTallyIDs());
		service.clearAll();
		assertNull(service.getTallyState(7));
		assertNull(service.getTallyState(1, 7));
		assertEquals(0, service.getAllTallyIDs().length);
		service.notifyTally(onScreen1);
		// Two events came before clearAll and one after, so the listener kept hearing.
		assertEquals(3, heard.size());
	}
}
