package veltavex.structures;

import net.sf.jinsim.Track;
import net.sf.jinsim.response.RaceStartResponse;
import net.sf.jinsim.response.StateResponse;

/**
 * The type, track and node count of the current session, from the state and race start
 * packets. The session type stays null until one of them has arrived.
 */
public class QualifyingSessionInformation {

	public enum SessionType {
		QUALIFYING_SESSION, RACE_SESSION, NO_SESSION
	}

	private SessionType sessionType = null;
	private Track track;
	private int numNodes;

	/**
	 * RaceInProg: 0 no race, 1 race, 2 qualifying
	 */
	public void updateSessionInformation(StateResponse state) {
		switch (state.getRaceInProgress()) {
			case 2: sessionType = SessionType.QUALIFYING_SESSION; break;
			case 1: sessionType = SessionType.RACE_SESSION; break;
			default: sessionType = SessionType.NO_SESSION; break;
		}
		track = state.getTrack();
	}

	/**
	 * A race start with qualifying minutes is a qualifying session.
	 */
	public void updateSessionInformation(RaceStartResponse raceStart) {
		sessionType = raceStart.getQualifyingMinutes() > 0 ? SessionType.QUALIFYING_SESSION : SessionType.RACE_SESSION;
		track = raceStart.getTrack();
		numNodes = raceStart.getNumberOfNodes();
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	public Track getTrack() {
		return track;
	}

	public int getNumNodes() {
		return numNodes;
	}
}
