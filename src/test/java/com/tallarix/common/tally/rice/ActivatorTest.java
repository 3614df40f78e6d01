/*
 * Tests the tally plug-in's activator on the shared platform with the global tally service. Start
 * must register the tallyservice script factory and bind each enabled listener's port, and stop
 * must undo both. Each of the three listeners (TSL 3.1 over UDP and TCP, TSL 5.0 over UDP) must
 * feed what it receives into the global service. Each test enables one listener on a free port,
 * and teardown turns all three off.
 */
package com.tallarix.common.tally.rice;

import static com.tallarix.common.tally.TestPlatform.freePort;
import static com.tallarix.common.tally.TestPlatform.sendUdp;
import static com.tallarix.common.tally.TestPlatform.tsl31;
import static com.tallarix.common.tally.TestPlatform.tsl50;
import static com.tallarix.common.tally.TestPlatform.udpFree;
import static com.tallarix.common.tally.TestPlatform.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.oglml.ogscript.OGScriptObjectFactoryRegistry;
import com.tallarix.common.tally.ITallyService;
import com.tallarix.common.tally.TallyEvent;
import com.tallarix.common.tally.TallyService;
import com.tallarix.common.tally.TestPlatform;
import com.tallarix.common.tally.ogscript.TallyOGScriptObjectFactory;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class ActivatorTest {

	private final ITallyService service = TallyService.getGlobalService();

	/**
	 * Enables only the listener of the preference keys, on a free port, and returns the port.
	 */
	private int enableOnly(String enabledKey, String portKey) throws Exception {
		// Turning all three off first leaves only the chosen listener to start.
		IPreferenceStore preferences = TestPlatform.disableListeners();
		int port = freePort();
		preferences.setValue(enabledKey, true);
		preferences.setValue(portKey, port);
		return port;
	}

	private boolean hasTally(int id, String text, int left, int right) {
		TallyEvent e = service.getTallyState(id);
		// It runs inside waitFor, so it returns false rather than failing while no tally has come
		// yet.
		return e != null && text.equals(e.getText()) && e.getLeftTallyState() == left && e.getRightTallyState() == right;
	}

	@After
	public void stopListeners() throws Exception {
		TestPlatform.disableListeners();
		// Applies the disabled preferences so no listener keeps its port into the next test.
		TestPlatform.activator().updateTallyService();
	}

	@Test
	public void startRegistersTheFactoryAndStartsEnabledListenersAndStopUndoesThem() throws Exception {
		int port = enableOnly(Activator.PROP_TSL_5_ENABLED, Activator.PROP_TSL_5_PORT);
		BundleContext context = TestPlatform.context();
		// Stops the running plug-in so the factory and port are seen to come only from this test's
		// start.
		TestPlatform.activator().stop(context);
		assertNull(OGScriptObjectFactoryRegistry.getDefault().getFactory(TallyOGScriptObjectFactory.OBJECT_NAME));
		// udpFree is true when a new socket can bind the port, so true means no listener holds it.
		assertTrue(udpFree(port));
		Activator activator = new Activator();
		activator.start(context);
		assertTrue(OGScriptObjectFactoryRegistry.getDefault().getFactory(TallyOGScriptObjectFactory.OBJECT_NAME) instanceof TallyOGScriptObjectFactory);
		assertFalse(udpFree(port));
		activator.stop(context);
		assertNull(OGScriptObjectFactoryRegistry.getDefault().getFactory(TallyOGScriptObjectFactory.OBJECT_NAME));
		assertTrue(udpFree(port));
	}

	@Test
	public void tsl31UdpListenerChangesTheGlobalService() throws Exception {
		int port = enableOnly(Activator.PROP_TSL_3_UDP_ENABLED, Activator.PROP_TSL_3_UDP_PORT);
		TestPlatform.activator().updateTallyService();
		// Control 0x06 has bits 1 and 2 set, so green left gives left 2 and red right gives right
		// 1.
		sendUdp(port, tsl31(40, 0x06, "UDP 40"));
		waitFor(() -> hasTally(40, "UDP 40", 2, 1));
	}

	@Test
	public void tsl31TcpListenerChangesTheGlobalService() throws Exception {
		int port = enableOnly(Activator.PROP_TSL_3_TCP_ENABLED, Activator.PROP_TSL_3_TCP_PORT);
		TestPlatform.activator().updateTallyService();
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			OutputStream out = socket.getOutputStream();
			// Control 0x09 has bits 0 and 3 set: left 1 (red) and right 2 (green).
			byte[] message = tsl31(41, 0x09, "TCP 41");
			// a message split over two writes is decoded whole
			out.write(message, 0, 7);
			out.flush();
			// The pause makes the first 7 bytes likely to arrive alone, and the remaining 11 must
			// then be joined with them into one 18-byte message.
			Thread.sleep(100);
			out.write(message, 7, 11);
			out.flush();
			waitFor(() -> hasTally(41, "TCP 41", 1, 2));
		}
	}

	@Test
	public void tsl50UdpListenerChangesTheGlobalService() throws Exception {
		int port = enableOnly(Activator.PROP_TSL_5_ENABLED, Activator.PROP_TSL_5_PORT);
		TestPlatform.activator().updateTallyService();
		// 0x31 gives right 1 from bits 0-1 and left 3 from bits 4-5, with text state and
		// brightness 0.
		sendUdp(port, tsl50(0, false, 42, 0x31, "V5 42"));
		waitFor(() -> hasTally(42, "V5 42", 3, 1));
	}
}
