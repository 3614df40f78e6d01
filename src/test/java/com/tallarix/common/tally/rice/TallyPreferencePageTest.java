/*
 * Drives the tally preference page in the dialog that the example host opens, finding widgets by
 * kind and tree order rather than by name. Each test stores known values, opens the dialog and
 * checks three things. The page must show the stored values, and Restore Defaults must change only
 * the widgets. Apply and Apply and Close must save the values and restart the v3.1 UDP listener on
 * its new port. Teardown closes a dialog left open and turns every listener off.
 */
package com.tallarix.common.tally.rice;

import static com.tallarix.common.tally.TestPlatform.freePort;
import static com.tallarix.common.tally.TestPlatform.sendUdp;
import static com.tallarix.common.tally.TestPlatform.tsl31;
import static com.tallarix.common.tally.TestPlatform.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tallarix.common.tally.TallyEvent;
import com.tallarix.common.tally.TallyService;
import com.tallarix.common.tally.TestPlatform;

import example.ExampleHost;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Spinner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the page in the dialog that the example host opens. Needs a display: run it under Xvfb.
 */
public class TallyPreferencePageTest {

	private IPreferenceStore preferences;
	private PreferenceDialog dialog;
	/**
	 * Checkboxes are told from other buttons by the SWT.CHECK style; tree order gives v5.0 UDP,
	 * v3.1 UDP, v3.1 TCP, as shown() expects.
	 */
	private final List<Button> checkboxes = new ArrayList<Button>();
	private final List<Button> buttons = new ArrayList<Button>();
	private final List<Spinner> ports = new ArrayList<Spinner>();

	@Before
	public void storePreferences() throws Exception {
		preferences = TestPlatform.activator().getPreferenceStore();
		preferences.setValue(Activator.PROP_TSL_5_ENABLED, true);
		preferences.setValue(Activator.PROP_TSL_5_PORT, 6123);
		preferences.setValue(Activator.PROP_TSL_3_UDP_ENABLED, false);
		preferences.setValue(Activator.PROP_TSL_3_UDP_PORT, 6124);
		preferences.setValue(Activator.PROP_TSL_3_TCP_ENABLED, true);
		preferences.setValue(Activator.PROP_TSL_3_TCP_PORT, 6125);
	}

	@After
	public void closeAndStopListeners() throws Exception {
		// Apply and Close leaves the dialog with no shell, so it is closed here only when still
		// open.
		if (dialog.getShell() != null) {
			dialog.close();
		}
		TestPlatform.disableListeners();
		Activator.getDefault().updateTallyService();
	}

	private void open() {
		dialog = ExampleHost.openPreferences(false);
		collect(dialog.getShell());
	}

	/**
	 * Depth first, so widgets keep tree order. A Spinner is tested before Composite because in SWT
	 * a Spinner is itself a Composite and would otherwise be walked instead of kept.
	 */
	private void collect(Control control) {
		if (control instanceof Button) {
			((control.getStyle() & SWT.CHECK) != 0 ? checkboxes : buttons).add((Button) control);
		} else if (control instanceof Spinner) {
			ports.add((Spinner) control);
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child);
			}
		}
	}

	private void click(String text) {
		// A Selection event sent this way runs the button's handlers as a click would; get() fails
		// when no button has that text, which includes its & mnemonic.
		buttons.stream().filter(b -> b.getText().equals(text)).findFirst().get().notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Each protocol's checkbox, port and whether the port can be edited: v5.0 UDP, v3.1 UDP, v3.1 TCP.
	 */
	private Object[] shown() {
		// Three slots per protocol (checkbox, port, port enabled), so protocol i starts at i*3.
		Object[] shown = new Object[9];
		for (int i = 0; i < 3; i++) {
			shown[i * 3] = checkboxes.get(i).getSelection();
			shown[i * 3 + 1] = ports.get(i).getSelection();
			shown[i * 3 + 2] = ports.get(i).getEnabled();
		}
		return shown;
	}

	@Test
	public void showsTheStoredValuesAndRestoresTheDefaults() {
		open();
		// A port is editable only while its checkbox is on: 6124 is shown disabled with v3.1 UDP
		// off.
		assertArrayEquals(new Object[] { true, 6123, true, false, 6124, false, true, 6125, true }, shown());
		click("Restore &Defaults");
		// Defaults show every listener off on ports 5002, 5001 and 5727, yet the stored v5.0 port
		// stays 6123 because nothing was applied.
		assertArrayEquals(new Object[] { false, 5002, false, false, 5001, false, false, 5727, false }, shown());
		assertEquals(6123, preferences.getInt(Activator.PROP_TSL_5_PORT));
	}

	@Test
	public void applyAndOkSaveAndRestartTheListeners() throws Exception {
		preferences.setValue(Activator.PROP_TSL_5_ENABLED, false);
		preferences.setValue(Activator.PROP_TSL_3_TCP_ENABLED, false);
		open();
		checkboxes.get(1).setSelection(true);
		// setSelection fires no event in SWT, so Selection is sent by hand for the page to enable
		// the port field.
		checkboxes.get(1).notifyListeners(SWT.Selection, new Event());
		int port = freePort();
		ports.get(1).setSelection(port);
		click("&Apply");
		assertEquals(true, preferences.getBoolean(Activator.PROP_TSL_3_UDP_ENABLED));
		sendUdp(port, tsl31(50, 0x01, "APPLIED"));
		// Waits until the listener, restarted on the new port, has handed the message to the
		// global service.
		waitFor(() -> text(50).equals("APPLIED"));
		int newPort = freePort();
		ports.get(1).setSelection(newPort);
		click("Apply and Close");
		assertNull(dialog.getShell());
		assertEquals(newPort, preferences.getInt(Activator.PROP_TSL_3_UDP_PORT));
		// Same id with new text, so the wait passes only once the listener on newPort receives it.
		sendUdp(newPort, tsl31(50, 0x01, "OK"));
		waitFor(() -> text(50).equals("OK"));
	}

	private String text(int id) {
		TallyEvent e = TallyService.getGlobalService().getTallyState(id);
		// An empty string instead of null lets the waits call equals before the first message
		// arrives.
		return e == null ? "" : e.getText();
	}
}
