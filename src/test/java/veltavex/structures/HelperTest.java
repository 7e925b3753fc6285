/*
 * Checks Helper's functions with worked inputs: name cleaning, building a coloured name box, time
 * and position text, and the order of packet priorities. Only the box builds Swing components, and
 * the test reads them without showing them.
 */
package veltavex.structures;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;

import org.junit.Test;

import net.sf.jinsim.response.CameraPositionResponse;
import net.sf.jinsim.response.ConnectionCloseResponse;
import net.sf.jinsim.response.LapTimeResponse;
import net.sf.jinsim.response.MultiCarInfoResponse;
import net.sf.jinsim.response.NewConnectionResponse;
import net.sf.jinsim.response.NewPlayerResponse;
import net.sf.jinsim.response.RaceStartResponse;
import net.sf.jinsim.response.StateResponse;

public class HelperTest {

	@Test
	public void plainNamesDropColourCodesAndKeepPipes() {
		// ^1 and ^7 are dropped and ^v becomes a pipe; a caret at the end, with no code after it,
		// is dropped too.
		assertEquals("Bob|X", Helper.getPlainPlayerName("^1Bob^v^7X"));
		assertEquals("", Helper.getPlainPlayerName(null));
		assertEquals("Bob", Helper.getPlainPlayerName("Bob^"));
	}

	private static List<String> colouredParts(String name) {
		List<String> parts = new ArrayList<String>();
		for (Component part : Helper.getColourfulPlayerNameBox(name).getComponents()) {
			if (part instanceof JLabel) {
				JLabel label = (JLabel) part;
				// Colours are compared by identity with the preference constants, so any other
				// colour, including LFSTEXTDEFAULTCOLOR, reads as default.
				parts.add(label.getText() + (label.getForeground() == QualiTickerPrefs.LFSTEXTREDCOLOR ? " red" : label.getForeground() == QualiTickerPrefs.LFSTEXTBLUECOLOR ? " blue" : " default"));
			}
		}
		return parts;
	}

	@Test
	public void colouredNamesTakeTheColourOfEachCode() {
		// The box starts with an empty default label; ^v adds a pipe to the text and keeps the
		// blue of ^4.
		assertEquals(Arrays.asList(" default", "An red", "na blue", "|Z blue"), colouredParts("^1An^4na^vZ"));
		// a digit before any code is part of the name
		assertEquals(Arrays.asList("1Bob default", "X blue"), colouredParts("1Bob^4X"));
	}

	@Test
	public void timeStrings() {
		assertEquals("1:05.07", Helper.getTimeString(65070));
		// Two decimals when the last millisecond digit is zero, three otherwise: 9005 gives 9.005,
		// 12000 gives 12.00.
		assertEquals("9.005", Helper.getTimeString(9005));
		assertEquals("12.00", Helper.getTimeString(12000));
		assertEquals("0.05", Helper.getTimeString(50));
		assertEquals("0.055", Helper.getTimeString(55));
		// 3723456 ms is 1 h, 2 min and 3.456 s.
		assertEquals("1:02:03.456", Helper.getTimeString(3723456));
	}

	@Test
	public void positionStrings() {
		List<String> positions = new ArrayList<String>();
		for (int position : new int[] { 1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 50, 0, 51 }) {
			positions.add(Helper.getPositionStringForInt(position));
		}
		// 11 to 13 take th while 21 to 23 take st, nd and rd; 0 and 51 fall outside 1 to 50 and
		// give ?.
		assertEquals(Arrays.asList("1st", "2nd", "3rd", "4th", "11th", "12th", "13th", "21st", "22nd", "23rd", "50th", "?", "?"), positions);
	}

	@Test
	public void packetsAreHandledCloseFirstThenConnectionsPlayersAndSession() {
		List<Class<?>> order = Arrays.asList(ConnectionCloseResponse.class, NewConnectionResponse.class, NewPlayerResponse.class,
				RaceStartResponse.class, StateResponse.class, MultiCarInfoResponse.class, CameraPositionResponse.class, LapTimeResponse.class);
		for (int i = 1; i < order.size(); i++) {
			// Each class must have a strictly lower priority number than the next one, for every
			// neighbouring pair.
			int before = Helper.getInSimPacketPriority(order.get(i - 1)), after = Helper.getInSimPacketPriority(order.get(i));
			assertEquals(order.get(i - 1).getSimpleName() + " before " + order.get(i).getSimpleName(), true, before < after);
		}
	}
}
