/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_NPL, a player joins the race or leaves the pits.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

import net.sf.jinsim.PacketType;

public class NewPlayerResponse extends InSimResponse {

	private final byte playerId;
	private final byte connectionId;
	private final String playerName;

	public NewPlayerResponse(ByteBuffer packet) {
		super(PacketType.NEW_PLAYER);
		playerId = packet.get(3);
		connectionId = packet.get(4);
		playerName = getString(packet, 8, 24);
	}

	public byte getPlayerId() {
		return playerId;
	}

	public byte getConnectionId() {
		return connectionId;
	}

	public String getPlayerName() {
		return playerName;
	}
}
