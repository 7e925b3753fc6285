/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_LAP, a lap done.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

import net.sf.jinsim.PacketType;
import net.sf.jinsim.types.InSimTime;

public class LapTimeResponse extends InSimResponse {

	private final byte playerId;
	private final InSimTime time;

	public LapTimeResponse(ByteBuffer packet) {
		super(PacketType.LAP);
		playerId = packet.get(3);
		time = new InSimTime(packet.getInt(4));
	}

	public byte getPlayerId() {
		return playerId;
	}

	public InSimTime getTime() {
		return time;
	}
}
