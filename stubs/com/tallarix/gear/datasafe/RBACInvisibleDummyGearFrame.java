/*
 * Stand-in for the host program's device framework, which can't be had: a frame that holds a
 * service device. The id names it to the host's access control, which the stand-in has none of.
 */
package com.tallarix.gear.datasafe;

import com.tallarix.gear.device.GearFrame;

public class RBACInvisibleDummyGearFrame extends GearFrame {

	public RBACInvisibleDummyGearFrame(String name, String id) {
		super(name);
	}
}
