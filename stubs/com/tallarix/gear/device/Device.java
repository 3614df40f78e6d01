/*
 * Stand-in for the host program's device framework, which can't be had: a device in a frame, with
 * its params by oid. The host's screens call the abstract methods.
 */
package com.tallarix.gear.device;

import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ParamStruct;

import java.util.Map;

public abstract class Device {

	private final GearFrame frame;
	private volatile Map<String, Param<?>> params = Map.of();
	private volatile boolean closed = false;

	/**
	 * The slot places a device in its frame, which the stand-in doesn't draw.
	 */
	public Device(int slot, GearFrame frame) {
		this.frame = frame;
	}

	public GearFrame getFrame() {
		return frame;
	}

	/**
	 * The device's own param at the oid, or null.
	 */
	public Param<?> getParam(ObjectID oid) {
		return params.get(oid.toString());
	}

	/**
	 * The param at the oid, a field of a struct param too, or null.
	 */
	public Param<?> locateParam(String oid) {
		Param<?> param = params.get(oid);
		int dot = oid.lastIndexOf('.');
		if (param == null && dot > 0 && locateParam(oid.substring(0, dot)) instanceof ParamStruct struct) {
			param = struct.getParam(0, oid.substring(dot + 1)).getParam();
		}
		return param;
	}

	/**
	 * Replaces all of the device's params.
	 */
	public void setParams(Map<String, Param<?>> params) {
		this.params = params;
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
	}

	/**
	 * The host's screens redraw the device here; the stand-in has none.
	 */
	public void notifyStatusChanged() {
	}

	/**
	 * Runs once a subclass has built its params; the stand-in has nothing more to do.
	 */
	protected void doInitDevice() {
	}

	public abstract void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException;

	public abstract ExternalObject getExternalObject(int oid) throws ExternalObjectException;

	public abstract void refreshAll();

	public abstract boolean isInitialized();
}
