/*
 * Drives LFSDisplayUpdater with one message at a time and decodes the first packet it produces,
 * which a lambda passed as the sender collects. lapWithSplit builds the laps whose split times the
 * last-split gap compares.
 */
package veltavex;

import static org.junit.Assert.assertEquals;
import static veltavex.InSimPackets.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import veltavex.structures.ConnectionInfo;
import veltavex.structures.LFSDisplayMessage;
import veltavex.structures.LFSDisplayMessage.MessageType;
import veltavex.structures.Lap;
import veltavex.structures.PlayerInfo;

import net.sf.jinsim.response.NewConnectionResponse;
import net.sf.jinsim.response.NewPlayerResponse;
import net.sf.jinsim.response.SplitTimeResponse;

/**
 * The ticker's gap text, colour and width, as the IS_BTN packets that go to LFS carry them.
 */
public class LFSDisplayUpdaterTest {

	private final List<byte[]> sent = new ArrayList<byte[]>();
	private final LFSDisplayUpdater updater = new LFSDisplayUpdater(request -> sent.add(request.getBytes()));

	/** Returns "text style width" of the button that the message gives. */
	private String button(MessageType type, Lap currentLap, Lap fastestLap, long gapNS, int position) throws Exception {
		// Clearing first makes index 0 the first packet this message produced; any later packets
		// are ignored.
		sent.clear();
		updater.updateLFSDisplay(new LFSDisplayMessage(type, currentLap, fastestLap, gapNS, position));
		byte[] button = sent.get(0);
		// Text runs from offset 12 to the first zero byte; bytes 6 and 10 are appended as style
		// and width.
		int end = 12;
		while (button[end] != 0) end++;
		return new String(button, 12, end - 12, StandardCharsets.ISO_8859_1) + " " + button[6] + " " + button[10];
	}

	private static Lap lapWithSplit(int milliseconds) {
		Lap lap = new Lap(new ConnectionInfo(new NewConnectionResponse(buffer(newConnection(1, "anna")))),
				new PlayerInfo(new NewPlayerResponse(buffer(newPlayer(1, 1, "Anna")))), "BL1");
		lap.addSplitTime(new SplitTimeResponse(buffer(split(1, 1, milliseconds))));
		return lap;
	}

	@Test
	public void gapIsRoundedAndColouredBySign() throws Exception {
		assertEquals("+0.35 (2nd) 5 60", button(MessageType.TIME_DIFFERENCE_AND_POSITION_MESSAGE, null, null, 350000000L, 2));
		assertEquals("-0.12 (1st) 4 60", button(MessageType.TIME_DIFFERENCE_AND_POSITION_MESSAGE, null, null, -120000000L, 1));
		// 1234500000 ns is 1.2345 s, shown as +1.23; this message type shows no place, so no
		// position text follows.
		assertEquals("+1.23 5 60", button(MessageType.TIME_DIFFERENCE_ONLY_MESSAGE, null, null, 1234500000L, Integer.MAX_VALUE));
	}

	@Test
	public void gapAtTheLastSplitIsAddedAndWidensTheButton() throws Exception {
		// Split 1 at 21.700 s against 21.500 s on the fastest lap gives +0.20, and the width
		// doubles from 60 to 120.
		assertEquals("+0.35 (2nd) - Split 1: +0.20 5 120",
				button(MessageType.TIME_DIFFERENCE_AND_POSITION_MESSAGE, lapWithSplit(21700), lapWithSplit(21500), 350000000L, 2));
	}
}
