/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_SPX, a split time.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

import net.sf.jinsim.PacketType;
import net.sf.jinsim.types.InSimTime;

public class SplitTimeResponse extends InSimResponse {

	private final byte playerId;
	private final InSimTime time;
	private final byte split;

	public SplitTimeResponse(ByteBuffer packet) {
		super(PacketType.SPLIT);
		playerId = packet.get(3);
		time = new InSimTime(packet.getInt(4));
		split = packet.get(12);
	}

	public byte getPlayerId() {
		return playerId;
	}

	public InSimTime getTime() {
		return time;
	}

	public byte getSplit() {
		return split;
	}
}
