/*
 * Tests that the track length, and the distance and percentage at which a car stands, are counted
 * from the finish node, wrapping past node 0 when the finish comes later. Each case builds a
 * four-node square and reads a car decoded from a one-car IS_MCI.
 */
package veltavex.structures;

import static org.junit.Assert.assertEquals;
import static veltavex.InSimPackets.*;

import org.junit.Test;

import net.sf.jinsim.Track;
import net.sf.jinsim.response.MultiCarInfoResponse;

/**
 * Lap lengths on a square of four nodes 100 m apart.
 */
public class TrackDataTest {

	private static TrackData square(int finishNode) {
		TrackData track = new TrackData(Track.BLACKWOOD_GP);
		track.setFinishNodeIndex(finishNode);
		for (int i = 0; i < 4; i++) {
			// Coordinates are scaled by 65536, the InSim units per metre.
			track.addOneNode(new OneNode(i, NODE_X[i] * 65536, NODE_Y[i] * 65536, 0, 0, 0, 0, -5, 5, -4, 4));
		}
		track.performInitialCalculations();
		return track;
	}

	private static MiniCompCar carAt(int node) {
		return new MiniCompCar(new MultiCarInfoResponse(buffer(multiCar(1, node, 1))).getCarInfoList().get(0));
	}

	@Test
	public void lapLengthsCountFromTheFinishLine() {
		TrackData track = square(0);
		// Four sides of 100 m give 400.
		assertEquals(400, track.getTrackLength(), 1e-9);
		// Node 1 is one side past the finish at node 0: 100 m.
		assertEquals(100, track.getLapLengthToPositionInMetres(carAt(1)), 1e-9);
		// Node 2 is 200 m of 400, so 50.
		assertEquals(50, track.getPercentageOfLapCompletedAtPosition(carAt(2)), 1e-9);
		// A car on the finish node counts a full lap, 400 m, not 0.
		assertEquals(400, track.getLapLengthToPositionInMetres(carAt(0)), 1e-9);
	}

	@Test
	public void lapLengthsWrapPastNodeZeroWhenTheFinishIsLater() {
		TrackData track = square(2);
		// With the finish at node 2, node 3 is 100 m, node 0 is 200 m after wrapping from 3, and
		// node 1 is 300 m.
		assertEquals(100, track.getLapLengthToPositionInMetres(carAt(3)), 1e-9);
		assertEquals(200, track.getLapLengthToPositionInMetres(carAt(0)), 1e-9);
		assertEquals(300, track.getLapLengthToPositionInMetres(carAt(1)), 1e-9);
		// The finish node itself again counts as a whole lap: 100 percent.
		assertEquals(100, track.getPercentageOfLapCompletedAtPosition(carAt(2)), 1e-9);
	}
}
