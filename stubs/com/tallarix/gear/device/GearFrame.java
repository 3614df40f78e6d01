/*
 * Stand-in for the host program's device framework, which can't be had: the frame that holds a
 * device, known by its name.
 */
package com.tallarix.gear.device;

public class GearFrame {

	private final String name;

	public GearFrame(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
