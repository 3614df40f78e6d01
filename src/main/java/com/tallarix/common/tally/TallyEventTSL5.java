package com.tallarix.common.tally;

/**
 * A TSL UMD v5.0 tally, on a screen.
 */
public class TallyEventTSL5 extends TallyEvent {

	private static final long serialVersionUID = 1L;

	public TallyEventTSL5(Object source, int screen, int id, String text, int left, int right, int textState, int brightness) {
		super(source, screen, id, text, left, right, textState, brightness);
	}
}
