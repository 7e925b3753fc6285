/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_PLP, a player pits.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

import net.sf.jinsim.PacketType;

public class PlayerPitsResponse extends InSimResponse {

	private final byte playerId;

	public PlayerPitsResponse(ByteBuffer packet) {
		super(PacketType.PLAYER_PIT);
		playerId = packet.get(3);
	}

	public byte getPlayerId() {
		return playerId;
	}
}
