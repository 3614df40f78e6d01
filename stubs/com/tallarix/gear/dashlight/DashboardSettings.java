/*
 * Stand-in for the host program's dashboard, which can't be had: its connection manager keeps the
 * devices that the host talks to.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.gear.device.Device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DashboardSettings {

	private static final FrameConnectionManager frameConnectionManager = new FrameConnectionManager();

	public static FrameConnectionManager getFrameConnectionManager() {
		return frameConnectionManager;
	}

	public static class FrameConnectionManager {

		private final List<Device> devices = new CopyOnWriteArrayList<Device>();

		public void registerDevice(Device device) {
			devices.add(device);
		}

		public void unregisterDevice(Device device) {
			devices.remove(device);
		}
	}
}
