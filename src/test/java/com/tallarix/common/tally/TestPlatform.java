package com.tallarix.common.tally;

import static org.junit.Assert.assertTrue;

import com.tallarix.common.tally.rice.Activator;

import example.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Starts the platform once, as the example host does, and helps tests talk TSL UMD to it.
 */
public class TestPlatform {

	private static Framework framework;

	public static synchronized BundleContext context() throws Exception {
		if (framework == null) {
			framework = ExampleHost.startPlatform(Files.createTempDirectory("tally").toFile());
		}
		return framework.getBundleContext();
	}

	/**
	 * The started plug-in; one is started when there is none.
	 */
	public static Activator activator() throws Exception {
		if (Activator.getDefault() == null) {
			new Activator().start(context());
		}
		return Activator.getDefault();
	}

	/**
	 * Turns the three listeners off in the plug-in's preferences and returns its store.
	 */
	public static IPreferenceStore disableListeners() throws Exception {
		IPreferenceStore preferences = activator().getPreferenceStore();
		preferences.setValue(Activator.PROP_TSL_3_UDP_ENABLED, false);
		preferences.setValue(Activator.PROP_TSL_3_TCP_ENABLED, false);
		preferences.setValue(Activator.PROP_TSL_5_ENABLED, false);
		return preferences;
	}

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Whether nothing listens on the UDP port.
	 */
	public static boolean udpFree(int port) {
		try (DatagramSocket socket = new DatagramSocket(port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void sendUdp(int port, byte[] data) throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
		}
	}

	/**
	 * A TSL UMD v3.1 message: 0x80 + address, control, 16 characters.
	 */
	public static byte[] tsl31(int address, int control, String text) {
		byte[] message = new byte[18];
		message[0] = (byte) (0x80 + address);
		message[1] = (byte) control;
		byte[] chars = String.format("%-16s", text).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(chars, 0, message, 2, 16);
		return message;
	}

	/**
	 * A TSL UMD v5.0 packet on the screen; each message is an index, control and text.
	 */
	public static byte[] tsl50(int screen, boolean utf16, Object... messages) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(0);
		body.write(utf16 ? 1 : 0);
		word(body, screen);
		for (int i = 0; i < messages.length; i += 3) {
			byte[] text = ((String) messages[i + 2]).getBytes(utf16 ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII);
			word(body, (Integer) messages[i]);
			word(body, (Integer) messages[i + 1]);
			word(body, text.length);
			body.writeBytes(text);
		}
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		word(packet, body.size());
		packet.writeBytes(body.toByteArray());
		return packet.toByteArray();
	}

	private static void word(ByteArrayOutputStream out, int value) {
		out.write(value & 0xff);
		out.write(value >> 8);
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
