package veltavex.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static veltavex.InSimPackets.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import veltavex.InSimPackets;
import veltavex.structures.LFSDisplayMessage;
import veltavex.structures.Lap;

import net.sf.jinsim.response.LapTimeResponse;
import net.sf.jinsim.response.MultiCarInfoResponse;
import net.sf.jinsim.response.NewConnectionResponse;
import net.sf.jinsim.response.NewPlayerResponse;
import net.sf.jinsim.response.PlayerLeavingResponse;
import net.sf.jinsim.response.RaceStartResponse;

/**
 * The timing rules, fed with packets as LFS lays them out, at the four-node square track of
 * InSimPackets.
 */
public class TimingModelTest {

	private TimingModel model;

	@BeforeClass
	public static void track() throws Exception {
		InSimPackets.writeTrack();
		TrackModel.checkSMXFolderPath();
	}

	@Before
	public void qualifying() {
		model = new TimingModel();
		model.handleRaceStartResponse(new RaceStartResponse(buffer(raceStart(20))));
		join(1, "Anna");
		join(2, "Bob");
		join(3, "Carl");
	}

	private void join(int plid, String name) {
		model.addConnection(new NewConnectionResponse(buffer(newConnection(plid, name))));
		model.addPlayer(new NewPlayerResponse(buffer(newPlayer(plid, plid, name))));
	}

	private void lap(int plid, int milliseconds) {
		model.handleLaptimeResponse(new LapTimeResponse(buffer(InSimPackets.lap(plid, milliseconds))));
	}

	/** Car packets at nodes 1, 2 and 3 at the given times in milliseconds. */
	private void drive(int plid, long... milliseconds) {
		for (int node = 1; node <= milliseconds.length; node++) {
			model.handleMultiCarInfoResponse(new MultiCarInfoResponse(buffer(multiCar(plid, node, 2))), milliseconds[node - 1] * 1000000);
		}
	}

	private static List<Integer> times(List<Lap> laps) {
		List<Integer> times = new ArrayList<Integer>();
		for (Lap lap : laps) {
			times.add(lap.getLaptime() == null ? null : lap.getLaptime().getTime().getTime());
		}
		return times;
	}

	@Test
	public void gapIsAveragedOverTheLastNodesAndGivesThePredictedPosition() {
		lap(1, 70000);
		drive(1, 1000, 2000, 3000);
		lap(1, 60000);
		lap(3, 70000);
		drive(3, 11000, 12500, 14000);
		lap(3, 65000);
		lap(2, 70000);
		drive(2, 21000, 22200, 23400);

		LFSDisplayMessage message = model.getLFSDisplayMessageForViewedPlayer((byte) 2);
		assertEquals(LFSDisplayMessage.MessageType.TIME_DIFFERENCE_AND_POSITION_MESSAGE, message.getMessageType());
		// behind the fastest lap by 0.4, 0.2 and 0 s at nodes 3, 2 and 1; ahead of Carl's 1.0, 0.5 and 0 s
		assertEquals(200000000L, (long) message.getGapNS());
		assertEquals(2, message.getPredictedPosition());
	}

	@Test
	public void aSampleBehindTheFastestLapsIsCarriedForwardAtItsOwnSpeed() {
		lap(1, 70000);
		drive(1, 1000);
		// Anna's first sample at node 2 is 10 m past it, 0.2 s after the node at 50 m/s; of the
		// samples that follow, only the one at node 3 is new
		byte[] pastNode2 = multiCar(1, 2, 2);
		buffer(pastNode2).putInt(16, 90 * 65536);
		model.handleMultiCarInfoResponse(new MultiCarInfoResponse(buffer(pastNode2)), 2200 * 1000000L);
		drive(1, 1000, 2200, 3000);
		lap(1, 60000);
		lap(2, 70000);
		drive(2, 21000, 22000, 23000);

		// Bob drives Anna's pace, so there is no gap at any node
		assertEquals(0L, (long) model.getLFSDisplayMessageForViewedPlayer((byte) 2).getGapNS());
	}

	@Test
	public void invalidAndSlowerLapsAreNotKept() {
		lap(1, 70000);
		lap(1, 3600500);
		assertNull(model.getFastestOverallLap());
		lap(1, 62000);
		lap(1, 63000);
		assertEquals(62000, model.getFastestOverallLap().getLaptime().getTime().getTime());
		assertEquals(Arrays.asList(62000, null), times(model.getAllLapsForPlayerID((byte) 1)));
	}

	@Test
	public void aDriverWhoRejoinsCountsOnceWithTheFasterLap() {
		lap(1, 70000);
		lap(1, 62000);
		model.removePlayer(new PlayerLeavingResponse(buffer(playerLeaves(1))));
		model.addPlayer(new NewPlayerResponse(buffer(newPlayer(5, 1, "Anna"))));
		lap(5, 70000);
		lap(5, 61000);
		lap(2, 70000);
		lap(2, 63000);
		List<Lap> laps = Arrays.asList(model.getFastestLapForEachDriverRemoveProbableDuplicates());
		assertEquals(Arrays.asList(61000, 63000), times(laps));
	}
}
