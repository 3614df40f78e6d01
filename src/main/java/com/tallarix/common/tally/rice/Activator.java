/*
 * Controls the plug-in lifecycle and runs up to three tally inputs: TSL 3.1 over UDP, TSL 3.1 over
 * TCP and TSL 5.0 over UDP, each feeding a TallyProcessor bound to the global TallyService.
 * updateTallyService matches these servers to the preference store, starting, re-porting or
 * stopping each one. start sets the shared instance before calling it, and stop clears it first,
 * because updateTallyService stops every server whenever the shared instance is not this object.
 * The tally device is created lazily and is also fetched by TallyBootstrap.
 */
package com.tallarix.common.tally.rice;

import com.tallarix.common.connection.util.GenericServer;
import com.tallarix.common.connection.util.GenericUDPInput;
import com.tallarix.common.oglml.ogscript.OGScriptObjectFactoryRegistry;
import com.tallarix.common.tally.TallyProcessor;
import com.tallarix.common.tally.TallyService;
import com.tallarix.common.tally.ogscript.TallyOGScriptObjectFactory;
import com.tallarix.common.tally.rice.device.TallyDevice;
import com.tallarix.gear.datasafe.RBACInvisibleDummyGearFrame;

import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.tallarix.common.tally.rice";

	/**
	 * When a port key is absent, these defaults are used: 5001 for TSL 3.1 UDP, 5727 for TSL 3.1
	 * TCP and 5002 for TSL 5.0 UDP.
	 */
	public static final String PROP_TSL_3_UDP_ENABLED = "tally.tsl31.udp.enabled"; //$NON-NLS-1$
	public static final String PROP_TSL_3_UDP_PORT = "tally.tsl31.udp.port"; //$NON-NLS-1$

	public static final String PROP_TSL_3_TCP_ENABLED = "tally.tsl31.tcp.enabled"; //$NON-NLS-1$
	public static final String PROP_TSL_3_TCP_PORT = "tally.tsl31.tcp.port"; //$NON-NLS-1$

	public static final String PROP_TSL_5_ENABLED = "tally.tsl50.udp.enabled"; //$NON-NLS-1$
	public static final String PROP_TSL_5_PORT = "tally.tsl50.udp.port"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;
	/**
	 * Held in a field so that stop unregisters the same instance that start registered.
	 */
	private TallyOGScriptObjectFactory factory = null;

	private GenericUDPInput udpServer50;
	private GenericUDPInput udpServer31;
	private GenericServer tcpServer31;

	private TallyDevice tallyDevice = null;

	/**
	 * The constructor
	 */
	public Activator() {
		factory = new TallyOGScriptObjectFactory();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Must come before updateTallyService, which starts servers only when getDefault() returns
		// this instance.
		plugin = this;
		updateTallyService();
		OGScriptObjectFactoryRegistry.getDefault().registerFactory(TallyOGScriptObjectFactory.OBJECT_NAME, factory);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared first so that the following updateTallyService sees no shared instance and stops
		// every server.
		plugin = null;
		OGScriptObjectFactoryRegistry.getDefault().unregisterFactory(TallyOGScriptObjectFactory.OBJECT_NAME, factory);
		updateTallyService();
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}
	
	/**
	 * Stopping and nulling makes the next update build a new server rather than reuse a stopped
	 * one.
	 */
	protected void shutdownTSL50UDP() {
		if (udpServer50 != null) {
			udpServer50.stop();
			udpServer50 = null;
		}
	}

	protected void shutdownTSL31UDP() {
		if (udpServer31 != null) {
			udpServer31.stop();
			udpServer31 = null;
		}
	}

	protected void shutdownTSL31TCP() {
		if (tcpServer31 != null) {
			tcpServer31.stop();
			tcpServer31 = null;
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one device.
	 */
	public synchronized TallyDevice getTallyDevice() {
		if (tallyDevice == null) {
			tallyDevice = new TallyDevice(new RBACInvisibleDummyGearFrame(
					"Tally Service", "tally-service-frame")); //$NON-NLS-1$
		}
		return tallyDevice;
	}
	
	public void updateTallyService() {
		Activator plugin = getDefault();
		// The local variable shadows the static field. preferences stays null unless this is the
		// active instance, and either failure stops all three servers.
		IPreferenceStore preferences = (plugin == this) ? plugin.getPreferenceStore() : null;
		if ((plugin != this) || (preferences == null)) {
			shutdownTSL50UDP();
			shutdownTSL31UDP();
			shutdownTSL31TCP();
			return;
		}
		// Device parameters are refreshed on every update, before any server is touched.
		getTallyDevice().updateTallyServiceParams();
		// A missing enabled key counts as disabled.
		if (preferences
				.contains(PROP_TSL_3_UDP_ENABLED)
				&& preferences.getBoolean(PROP_TSL_3_UDP_ENABLED)) {
			// A running server is moved to the configured port in place. For example, when enabled
			// with no port key, it is moved to 5001. If setPort throws, the server is stopped and
			// nulled so that the next block recreates it.
			if (udpServer31 != null
					&& udpServer31.isStarted()) {
				try {
					if (preferences
							.contains(PROP_TSL_3_UDP_PORT)) {
						udpServer31
								.setPort(preferences.getInt(PROP_TSL_3_UDP_PORT));
					} else {
						udpServer31.setPort(5001);
					}
				} catch (IOException e) {
					// port could not be set on the listener. So, it needs to
					// be re-initialized and started
					udpServer31.stop();
					udpServer31 = null;
				}
			}
			// Reached on a first start, after a failed port change, or when the earlier server is
			// not running.
			if (udpServer31 == null
					|| !udpServer31.isStarted()) {
				udpServer31 = new GenericUDPInput(preferences
						.contains(PROP_TSL_3_UDP_PORT) ? preferences
						.getInt(PROP_TSL_3_UDP_PORT) : 5001, TallyProcessor.TSL31_LENGTH);
				udpServer31
						.setProcessor(new TallyProcessor(
								TallyProcessor.TallyProtocol.TSL_3_1, TallyService.getGlobalService()));
				udpServer31.startWithRetry();
			}
		} else {
			shutdownTSL31UDP();
		}
		// Same pattern as the UDP block, applied to the TCP server with default port 5727.
		if (preferences
				.contains(PROP_TSL_3_TCP_ENABLED)
				&& preferences.getBoolean(PROP_TSL_3_TCP_ENABLED)) {
			if (tcpServer31 != null
					&& tcpServer31.isStarted()) {
				try {
					if (preferences
							.contains(PROP_TSL_3_TCP_PORT)) {
						tcpServer31
								.setPort(preferences.getInt(PROP_TSL_3_TCP_PORT));
					} else {
						tcpServer31.setPort(5727);
					}
				} catch (IOException e) {
					// port could not be set on the listener. So, it needs to
					// be re-initialized and started
					tcpServer31.stop();
					tcpServer31 = null;
				}
			}
			if (tcpServer31 == null
					|| !tcpServer31.isStarted()) {
				tcpServer31 = new GenericServer(preferences
						.contains(PROP_TSL_3_TCP_PORT) ? preferences
						.getInt(PROP_TSL_3_TCP_PORT) : 5727);
				tcpServer31
						.setProcessor(new TallyProcessor(
								TallyProcessor.TallyProtocol.TSL_3_1, TallyService.getGlobalService()));
				tcpServer31.startWithRetry();
			}
		} else {
			shutdownTSL31TCP();
		}
		// Same pattern again for the TSL 5.0 UDP input, with default port 5002.
		if (preferences.contains(PROP_TSL_5_ENABLED)
				&& preferences.getBoolean(PROP_TSL_5_ENABLED)) {
			if (udpServer50 != null
					&& udpServer50.isStarted()) {
				try {
					if (preferences
							.contains(PROP_TSL_5_PORT)) {
						udpServer50
								.setPort(preferences.getInt(PROP_TSL_5_PORT));
					} else {
						udpServer50.setPort(5002);
					}
				} catch (IOException e) {
					// port could not be set on the listener. So, it needs to
					// be re-initialized and started
					udpServer50.stop();
					udpServer50 = null;
				}
			}
			if (udpServer50 == null
					|| !udpServer50.isStarted()) {
				// Here the second argument is a fixed 2048, not TallyProcessor.TSL31_LENGTH.
				udpServer50 = new GenericUDPInput(preferences
						.contains(PROP_TSL_5_PORT) ? preferences
						.getInt(PROP_TSL_5_PORT) : 5002, 2048);
				udpServer50
						.setProcessor(new TallyProcessor(
								TallyProcessor.TallyProtocol.TSL_5_0, TallyService.getGlobalService()));
				udpServer50.startWithRetry();
			}
		} else {
			shutdownTSL50UDP();
		}
	}
}
