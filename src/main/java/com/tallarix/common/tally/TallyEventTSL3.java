package com.tallarix.common.tally;

/**
 * A TSL UMD v3.1 tally: each lamp is red, green or both (amber), it has no screen and its text no
 * tally.
 */
public class TallyEventTSL3 extends TallyEvent {

	private static final long serialVersionUID = 1L;

	public TallyEventTSL3(Object source, int id, String text, boolean redLeft, boolean greenLeft, boolean redRight, boolean greenRight, int brightness) {
		super(source, -1, id, text, (redLeft ? 1 : 0) | (greenLeft ? 2 : 0), (redRight ? 1 : 0) | (greenRight ? 2 : 0), 0, brightness);
	}
}
