/*
 * Stand-in for the host program's tree, which can't be had: a device's node, named after its frame.
 */
package com.tallarix.gear.rice.tree;

import com.tallarix.gear.device.Device;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

public class DefaultDeviceWrapper extends TreeParent {

	public DefaultDeviceWrapper(TreeParent parent, Device device) {
		super(device.getFrame().getName(), parent);
	}
}
