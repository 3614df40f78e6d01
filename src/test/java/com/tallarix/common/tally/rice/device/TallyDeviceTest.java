/*
 * Tests the tally device of the plug-in through its parameter oids. Tallies given to the global
 * service must show in both the tallystates and simpletally structs and update in place. A new
 * device must show the tallies already kept. Switching the v5.0 listener on by parameter must
 * store, start and report it. clear_data must empty the service and the tree, and the external
 * objects must be the device's packaged files. Each test first sets clear_data so no tally from an
 * earlier test stays.
 */
package com.tallarix.common.tally.rice.device;

import static com.tallarix.common.tally.TestPlatform.udpFree;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.tally.ITallyService;
import com.tallarix.common.tally.TallyEventTSL3;
import com.tallarix.common.tally.TallyEventTSL5;
import com.tallarix.common.tally.TallyService;
import com.tallarix.common.tally.TestPlatform;
import com.tallarix.common.tally.rice.Activator;
import com.tallarix.gear.datasafe.RBACInvisibleDummyGearFrame;
import com.tallarix.gear.device.ExternalObject;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.Before;
import org.junit.Test;

public class TallyDeviceTest {

	private final ITallyService service = TallyService.getGlobalService();
	private TallyDevice device;

	private Object value(String oid) {
		// Throws for an oid not in the tree, since locateParam is then expected to return null.
		return device.locateParam(oid).getValue();
	}

	@Before
	public void clearTallies() throws Exception {
		device = TestPlatform.activator().getTallyDevice();
		device.requestParamChange(device.locateParam("params.clear_data"), 1);
	}

	@Test
	public void talliesAppearInBothStructsAndUpdateInPlace() {
		service.notifyTally(new TallyEventTSL5(service, 1, 7, "SEVEN", 1, 2, 3, 2));
		service.notifyTally(new TallyEventTSL3(service, 2, "TWO", true, false, false, true, 1));
		service.notifyTally(new TallyEventTSL3(service, 5, "FIVE", false, true, true, true, 3));
		// Ids come in as 7, 2, 5 but all_ids is expected ascending and comma separated.
		assertEquals("2,5,7", value("params.tallystates.all_ids"));
		assertEquals("2,5,7", value("params.simpletally.all_ids"));
		// Id 7 has left 1, right 2, text 3, brightness 2. That gives red_left 1, green_left 0,
		// red_right 0, green_right 1 and amber_text 1, while text_state keeps the raw 3.
		assertArrayEquals(new Object[] { "SEVEN", 1, 0, 0, 1, 1, 2, 3 }, new Object[] { value("params.tallystates.tally7.text"),
				value("params.tallystates.tally7.red_left"), value("params.tallystates.tally7.green_left"), value("params.tallystates.tally7.red_right"),
				value("params.tallystates.tally7.green_right"), value("params.tallystates.tally7.amber_text"), value("params.tallystates.tally7.brightness"),
				value("params.simpletally.tally7.text_state") });
		// Id 5 again, now red and green left: the same nodes take the new values, amber_left turns
		// 1 for left 3, and all_ids gets no duplicate.
		service.notifyTally(new TallyEventTSL3(service, 5, "FIVE NEW", true, true, false, false, 0));
		assertEquals("FIVE NEW", value("params.simpletally.tally5.text"));
		assertEquals(3, value("params.simpletally.tally5.left"));
		assertEquals(1, value("params.tallystates.tally5.amber_left"));
		assertEquals("2,5,7", value("params.simpletally.all_ids"));
	}

	@Test
	public void talliesOfTheServiceAppearAtInit() {
		service.notifyTally(new TallyEventTSL3(service, 3, "EARLY", true, false, false, false, 3));
		// A second device must come up holding the tally the service kept before it existed;
		// finally closes it whatever the assertions do.
		TallyDevice other = new TallyDevice(new RBACInvisibleDummyGearFrame("Tally Service", "test-frame"));
		try {
			assertTrue(other.isInitialized());
			assertEquals("3", other.locateParam("params.tallystates.all_ids").getValue());
			assertEquals("EARLY", other.locateParam("params.simpletally.tally3.text").getValue());
		} finally {
			other.close();
		}
	}

	@Test
	public void settingAListenerOnStoresItStartsItAndReportsIt() throws Exception {
		IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();
		// The free port is stored before switching on, then read back to compare with what the
		// device reports.
		preferences.setValue(Activator.PROP_TSL_5_PORT, TestPlatform.freePort());
		int port = preferences.getInt(Activator.PROP_TSL_5_PORT);
		device.requestParamChange(device.locateParam("params.tsl50udp.on"), 1);
		try {
			assertTrue(preferences.getBoolean(Activator.PROP_TSL_5_ENABLED));
			assertFalse(udpFree(port));
			assertEquals(1, value("params.tsl50udp.on"));
			assertEquals(port, value("params.tsl50udp.port"));
		} finally {
			// Switching off in finally frees the port for later tests even when an assertion
			// fails.
			device.requestParamChange(device.locateParam("params.tsl50udp.on"), 0);
		}
		assertTrue(udpFree(port));
		assertEquals(0, value("params.tsl50udp.on"));
	}

	@Test
	public void clearDataEmptiesTheServiceAndTheTree() throws Exception {
		service.notifyTally(new TallyEventTSL3(service, 8, "EIGHT", true, false, false, false, 3));
		assertEquals("8", value("params.simpletally.all_ids"));
		device.requestParamChange(device.locateParam("params.clear_data"), 1);
		assertEquals(0, service.getAllTallyIDs().length);
		assertEquals("", value("params.simpletally.all_ids"));
		// The per-tally nodes must be removed from both structs, not just emptied.
		assertNull(device.locateParam("params.simpletally.tally8"));
		assertNull(device.locateParam("params.tallystates.tally8"));
	}

	@Test
	public void externalObjectsAreTheDeviceFiles() throws Exception {
		String[] files = { "device_tree.xml", "device_ui.grid", "device_ui_touch.grid", "device_ui_touch_tall_aspect.grid", "frame_icon.png", "ui_icon.png" };
		// Oids pair by position with files: the first four must have type xml and the last two
		// image-data, each holding the bytes of its resource under files/.
		int[] oids = { 1, 2, 3, 35, 241, 242 };
		for (int i = 0; i < oids.length; i++) {
			ExternalObject eo = device.getExternalObject(oids[i]);
			assertEquals(i < 4 ? "xml" : "image-data", eo.getType());
			assertArrayEquals(TallyDevice.class.getResourceAsStream("files/" + files[i]).readAllBytes(), eo.getData());
		}
		// Oid 4, between the listed ones, has no object.
		assertNull(device.getExternalObject(4));
	}
}
