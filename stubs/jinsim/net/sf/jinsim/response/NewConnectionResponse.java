/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_NCN, a new connection.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

import net.sf.jinsim.PacketType;

public class NewConnectionResponse extends InSimResponse {

	private final byte connectionId;

	public NewConnectionResponse(ByteBuffer packet) {
		super(PacketType.NEW_CONNECTION);
		connectionId = packet.get(3);
	}

	public byte getConnectionId() {
		return connectionId;
	}
}
