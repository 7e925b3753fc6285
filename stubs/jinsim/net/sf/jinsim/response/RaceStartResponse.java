/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_RST, a race or qualifying session starts.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

import net.sf.jinsim.PacketType;
import net.sf.jinsim.Track;

public class RaceStartResponse extends InSimResponse {

	private final int qualifyingMinutes;
	private final Track track;
	private final int numberOfNodes;

	public RaceStartResponse(ByteBuffer packet) {
		super(PacketType.RACE_START);
		qualifyingMinutes = packet.get(5) & 0xFF;
		track = Track.getTrackByShortName(getString(packet, 8, 6));
		numberOfNodes = packet.getShort(18) & 0xFFFF;
	}

	public int getQualifyingMinutes() {
		return qualifyingMinutes;
	}

	public Track getTrack() {
		return track;
	}

	public int getNumberOfNodes() {
		return numberOfNodes;
	}
}
