/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_STA, the state of the game.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

import net.sf.jinsim.PacketType;
import net.sf.jinsim.Track;

public class StateResponse extends InSimResponse {

	private final byte raceInProgress;
	private final Track track;

	public StateResponse(ByteBuffer packet) {
		super(PacketType.STATE);
		raceInProgress = packet.get(15);
		track = Track.getTrackByShortName(getString(packet, 20, 6));
	}

	/**
	 * @return 0 no race, 1 race, 2 qualifying
	 */
	public byte getRaceInProgress() {
		return raceInProgress;
	}

	public Track getTrack() {
		return track;
	}
}
