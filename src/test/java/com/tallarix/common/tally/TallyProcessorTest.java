package com.tallarix.common.tally;

import static com.tallarix.common.tally.TestPlatform.tsl31;
import static com.tallarix.common.tally.TestPlatform.tsl50;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tallarix.common.tally.TallyProcessor.TallyProtocol;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class TallyProcessorTest {

	private final TallyService service = new TallyService();

	private void assertTally(TallyEvent e, int screen, String text, int left, int right, int textState, int brightness) {
		assertEquals(text, e.getText());
		assertArrayEquals(new int[] { screen, left, right, textState, brightness },
				new int[] { e.getScreen(), e.getLeftTallyState(), e.getRightTallyState(), e.getTextTallyState(), e.getBrightness() });
	}

	@Test
	public void tsl31DecodesTallyBitsAndBrightness() {
		// tallies 1, 2 and 4 (red and green left, green right), brightness 1
		byte[] data = tsl31(126, 0x1b, "CAM 1");
		assertEquals(18, new TallyProcessor(TallyProtocol.TSL_3_1, service).process(data, 18));
		assertTally(service.getTallyState(126), -1, "CAM 1", 3, 2, 0, 1);
		assertEquals(true, service.getTallyState(126).isAmberLeft());
	}

	@Test
	public void tsl31DecodesEveryWholeMessageAndSkipsABadFirstByte() {
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		read.writeBytes(tsl31(1, 0x01, "  ONE  "));
		byte[] bad = tsl31(2, 0x01, "BAD");
		bad[0] = 0x02;
		read.writeBytes(bad);
		read.writeBytes(tsl31(3, 0x34, "THREE"));
		read.writeBytes(Arrays.copyOf(tsl31(4, 0x01, "PART"), 5));
		// the part of a fourth message is left for the next read
		assertEquals(54, new TallyProcessor(TallyProtocol.TSL_3_1, service).process(read.toByteArray(), read.size()));
		assertTally(service.getTallyState(1), -1, "  ONE", 1, 0, 0, 0);
		assertTally(service.getTallyState(3), -1, "THREE", 0, 1, 0, 3);
		assertEquals(2, service.getAllTallyIDs().length);
	}

	@Test
	public void tsl50DecodesTextAndSkipsControlData() {
		TallyProcessor processor = new TallyProcessor(TallyProtocol.TSL_5_0, service);
		// control: right 1, text 2, left 3, brightness 2
		byte[] packet = tsl50(4, false, 10, 0x01 | 0x08 | 0x30 | 0x80, "Cam 10", 11, 0x8000, "\u0001", 12, 0x02, "");
		processor.process(packet, packet.length);
		assertTally(service.getTallyState(4, 10), 4, "Cam 10", 3, 1, 2, 2);
		assertNull(service.getTallyState(11));
		assertTally(service.getTallyState(12), 4, "", 0, 2, 0, 0);
		packet = tsl50(5, true, 10, 0, "Kamera \u00fc");
		processor.process(packet, packet.length);
		assertEquals("Kamera \u00fc", service.getTallyState(5, 10).getText());
	}

	@Test
	public void tsl50DropsATruncatedPacketAndGoesOn() {
		TallyProcessor processor = new TallyProcessor(TallyProtocol.TSL_5_0, service);
		byte[] packet = tsl50(1, false, 20, 0x01, "CUT");
		processor.process(packet, packet.length - 1);
		processor.process(packet, 3);
		packet[10] = 9;
		processor.process(packet, packet.length);
		assertEquals(0, service.getAllTallyIDs().length);
		packet[10] = 3;
		processor.process(packet, packet.length);
		assertEquals("CUT", service.getTallyState(20).getText());
	}
}
