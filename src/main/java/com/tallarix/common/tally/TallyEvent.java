package com.tallarix.common.tally;

import java.util.EventObject;

/**
 * The state of one tally. The left, right and text tallies are each 0 off, 1 red, 2 green or 3
 * amber; the brightness is 0 to 3, and the screen is -1 for none.
 */
public class TallyEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int screen;
	private final int id;
	private final String text;
	private final int left;
	private final int right;
	private final int textState;
	private final int brightness;

	public TallyEvent(Object source, int screen, int id, String text, int left, int right, int textState, int brightness) {
		super(source);
		this.screen = screen;
		this.id = id;
		this.text = text;
		this.left = left;
		this.right = right;
		this.textState = textState;
		this.brightness = brightness;
	}

	public int getScreen() {
		return screen;
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public int getBrightness() {
		return brightness;
	}

	public int getLeftTallyState() {
		return left;
	}

	public int getRightTallyState() {
		return right;
	}

	public int getTextTallyState() {
		return textState;
	}

	public boolean isRedLeft() {
		return (left & 1) != 0;
	}

	public boolean isGreenLeft() {
		return (left & 2) != 0;
	}

	public boolean isAmberLeft() {
		return left == 3;
	}

	public boolean isRedRight() {
		return (right & 1) != 0;
	}

	public boolean isGreenRight() {
		return (right & 2) != 0;
	}

	public boolean isAmberRight() {
		return right == 3;
	}

	public boolean isRedText() {
		return (textState & 1) != 0;
	}

	public boolean isGreenText() {
		return (textState & 2) != 0;
	}

	public boolean isAmberText() {
		return textState == 3;
	}

	/**
	 * Returns the same event under another id.
	 */
	public TallyEvent copyWithID(int newID) {
		return new TallyEvent(getSource(), screen, newID, text, left, right, textState, brightness);
	}
}
