package com.tallarix.common.tally;

import com.tallarix.common.connection.util.IDataProcessor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Decodes TSL UMD messages into tally events for a tally service.
 */
public class TallyProcessor implements IDataProcessor {

	public enum TallyProtocol { TSL_3_1, TSL_5_0 }

	/**
	 * A v3.1 message: the address byte, the control byte and 16 characters.
	 */
	public static final int TSL31_LENGTH = 18;

	private final TallyProtocol protocol;
	private final ITallyService service;

	public TallyProcessor(TallyProtocol protocol, ITallyService service) {
		this.protocol = protocol;
		this.service = service;
	}

	/**
	 * Decodes every whole message of the first length bytes and returns how many bytes they took.
	 */
	@Override
	public int process(byte[] data, int length) {
		if (protocol == TallyProtocol.TSL_5_0) {
			processTSL50(data, length);
			return length;
		}
		int used = length - length % TSL31_LENGTH;
		for (int i = 0; i < used; i += TSL31_LENGTH) {
			// Byte 0 is 0x80 plus the display address; a message that starts lower is skipped.
			int address = (data[i] & 0xff) - 0x80;
			if (address >= 0) {
				// Bits 0-3 are tallies 1-4, bits 4-5 the brightness.
				int control = data[i + 1];
				String text = new String(data, i + 2, 16, StandardCharsets.US_ASCII).stripTrailing();
				service.notifyTally(new TallyEventTSL3(service, address, text, (control & 1) != 0, (control & 2) != 0,
						(control & 4) != 0, (control & 8) != 0, (control >> 4) & 3));
			}
		}
		return used;
	}

	/**
	 * A v5.0 packet is PBC (the byte count after it), VER, FLAGS and SCREEN, then display messages
	 * of INDEX, CONTROL, LENGTH and text. Its 16-bit values are little-endian. A packet shorter than
	 * its PBC is dropped, and decoding stops at a message cut short.
	 */
	private void processTSL50(byte[] data, int length) {
		if (length < 6 || 2 + word(data, 0) > length) {
			return;
		}
		int end = 2 + word(data, 0);
		Charset charset = (data[3] & 1) != 0 ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII;
		int screen = word(data, 4);
		for (int i = 6; i + 6 <= end;) {
			int index = word(data, i);
			int control = word(data, i + 2);
			int textLength = word(data, i + 4);
			i += 6;
			if (i + textLength > end) {
				return;
			}
			// Bit 15 set: the message holds control data instead of text.
			if ((control & 0x8000) == 0) {
				service.notifyTally(new TallyEventTSL5(service, screen, index, new String(data, i, textLength, charset),
						(control >> 4) & 3, control & 3, (control >> 2) & 3, (control >> 6) & 3));
			}
			i += textLength;
		}
	}

	private static int word(byte[] data, int offset) {
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
	}
}
