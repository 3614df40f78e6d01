/*
 * Stand-in for the host program's device framework, which can't be had: a file that a device hands
 * the host, such as a UI layout or an icon.
 */
package com.tallarix.gear.device;

public class ExternalObject {

	private final int oid;
	private final String type;
	private final byte[] data;
	private boolean showStatus = false;

	public ExternalObject(int oid, String type, byte[] data) {
		this.oid = oid;
		this.type = type;
		this.data = data;
	}

	public int getOid() {
		return oid;
	}

	public String getType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Whether the host draws the device's status over it.
	 */
	public void setShowStatus(boolean showStatus) {
		this.showStatus = showStatus;
	}
}
