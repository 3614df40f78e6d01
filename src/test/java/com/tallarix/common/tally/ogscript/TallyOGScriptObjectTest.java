/*
 * Runs OGScript through the example host against the global tally service and checks the
 * tallyservice script object. It covers listeners and how they end when the element context
 * closes, each argument form of setTallyState, and the templates its factory gives. Before each
 * test the plug-in is started if needed and the shared service's states are emptied.
 */
package com.tallarix.common.tally.ogscript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.oglml.context.SimpleElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptObjectFactoryRegistry;
import com.tallarix.common.tally.ITallyService;
import com.tallarix.common.tally.TallyEvent;
import com.tallarix.common.tally.TallyService;
import com.tallarix.common.tally.TestPlatform;

import example.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class TallyOGScriptObjectTest {

	private final ITallyService service = TallyService.getGlobalService();
	private final ByteArrayOutputStream debug = new ByteArrayOutputStream();
	/**
	 * The context prints into debug, which the tests read to see what ogscript.debug wrote.
	 */
	private final SimpleElementContext context = new SimpleElementContext(new PrintStream(debug, true));

	@Before
	public void startPlugin() throws Exception {
		TestPlatform.activator();
		service.clearAll();
	}

	private void assertTally(int screen, int id, String text, int left, int right, int textState, int brightness) {
		// Looks up by screen, so a tally set without one is found under -1.
		TallyEvent e = service.getTallyState(screen, id);
		assertEquals(text, e.getText());
		assertArrayEquals(new int[] { id, left, right, textState, brightness },
				new int[] { e.getId(), e.getLeftTallyState(), e.getRightTallyState(), e.getTextTallyState(), e.getBrightness() });
	}

	@Test
	public void listenersAreCalledUntilTheContextClosesAndTheirErrorsAreDebugged() {
		ExampleHost.runScript("tallyservice.addTallyListener(61, this, function(e) { ogscript.debug('one ' + e.getId()); });"
				+ "tallyservice.addAllTallyListener(this, function(e) { ogscript.debug('all ' + e.getId()); if (e.getId() == 62) throw 'boom'; });"
				+ "tallyservice.setTallyState(61, 'A', true, false); tallyservice.setTallyState(62, 'B', true, false);", context);
		String lines = debug.toString();
		// The all-ids listener, added second, is still expected first for 61, and the error thrown
		// for 62 must appear in the debug text.
		assertTrue(lines, lines.startsWith("all 61\none 61\nall 62\n"));
		assertTrue(lines, lines.contains("boom"));
		// Splitting on "one" counts its occurrences: the id-61 listener ran exactly once and not
		// for 62.
		assertEquals(1, lines.split("one").length - 1);
		context.close();
		debug.reset();
		// With the context closed, a new event for 61 must print nothing, so both listeners are
		// gone.
		ExampleHost.runScript("tallyservice.setTallyState(61, 'C', true, false);", context);
		assertEquals("", debug.toString());
	}

	@Test
	public void setTallyStateTakesEveryForm() {
		// Forms tried, in order: two booleans; four booleans plus brightness; colour and
		// brightness words; unknown words, empty or null; a leading screen with numbers or words;
		// an existing event under a new id; and null.
		ExampleHost.runScript("tallyservice.setTallyState(71, 'BOOL', true, true);"
				+ "tallyservice.setTallyState(72, 'BOOL7', false, true, true, false, 2);"
				+ "tallyservice.setTallyState(73, 'WORDS', 'Red', 'GREEN', 'amber', 'Med');"
				+ "tallyservice.setTallyState(74, 'OTHER', 'blue', '', null, 'max');"
				+ "tallyservice.setTallyState(79, 'HIGH', 'RED', 'off', 'off', 'High');"
				+ "tallyservice.setTallyState(3, 75, 'SCREEN', 1, 2, 3, 1);"
				+ "tallyservice.setTallyState(4, 76, 'SCREEN WORDS', 'green', 'red', 'red', 'low');"
				+ "tallyservice.setTallyState(77, tallyservice.getTallyState(3, 75));"
				+ "tallyservice.setTallyState(78, null);", context);
		assertTally(-1, 71, "BOOL", 3, 3, 0, 3);
		// The four flags read as red and green left, then red and green right: false and true give
		// left 2, true and false give right 1.
		assertTally(-1, 72, "BOOL7", 2, 1, 0, 2);
		assertTally(-1, 73, "WORDS", 1, 2, 3, 2);
		assertTally(-1, 74, "OTHER", 0, 0, 0, 0);
		// Unknown words such as 'blue' and 'max' come out as 0, while 'High' gives 3, 'Med' 2 and
		// 'low' 1.
		assertTally(-1, 79, "HIGH", 1, 0, 0, 3);
		assertTally(3, 75, "SCREEN", 1, 2, 3, 1);
		assertTally(4, 76, "SCREEN WORDS", 2, 1, 1, 1);
		// Copying screen 3's event to id 77 keeps screen 3.
		assertTally(3, 77, "SCREEN", 1, 2, 3, 1);
		// A null event still stores a tally with null text and zeros, off any screen.
		assertTally(-1, 78, null, 0, 0, 0, 0);
		assertNull(service.getTallyState(-1, 75));
	}

	@Test
	public void templatesAreReadForTheTallyService() {
		TallyOGScriptObjectFactory factory = (TallyOGScriptObjectFactory) OGScriptObjectFactoryRegistry.getDefault().getFactory("tallyservice");
		Map<?, ?> templates = (Map<?, ?>) factory.getGlobalScriptTemplates("tallyservice", context);
		// At least four templates are expected, each naming the tallyservice object; any other
		// object name gets null.
		assertTrue(templates.toString(), templates.size() >= 4 && templates.values().stream().allMatch(s -> s.toString().contains("tallyservice.")));
		assertNull(factory.getGlobalScriptTemplates("other", context));
	}
}
