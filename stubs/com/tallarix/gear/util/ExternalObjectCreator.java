/*
 * Stand-in for the host program's device framework, which can't be had: makes external objects
 * from files.
 */
package com.tallarix.gear.util;

import com.tallarix.gear.device.ExternalObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ExternalObjectCreator {

	private static final ExternalObjectCreator instance = new ExternalObjectCreator();

	public static ExternalObjectCreator getDefault() {
		return instance;
	}

	/**
	 * An object of that oid and type holding the bytes read from the URL.
	 */
	public ExternalObject createExternalObject(int oid, String type, URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return new ExternalObject(oid, type, in.readAllBytes());
		}
	}

	public void setShowStatus(ExternalObject eo, boolean showStatus) {
		eo.setShowStatus(showStatus);
	}
}
