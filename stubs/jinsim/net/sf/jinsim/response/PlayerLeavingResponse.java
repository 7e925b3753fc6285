/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_PLL, a player leaves the race.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

import net.sf.jinsim.PacketType;

public class PlayerLeavingResponse extends InSimResponse {

	private final byte playerId;

	public PlayerLeavingResponse(ByteBuffer packet) {
		super(PacketType.PLAYER_LEAVE);
		playerId = packet.get(3);
	}

	public byte getPlayerId() {
		return playerId;
	}
}
