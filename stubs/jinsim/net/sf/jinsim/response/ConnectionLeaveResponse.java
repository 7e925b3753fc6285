/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_CNL, a connection left.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

import net.sf.jinsim.PacketType;

public class ConnectionLeaveResponse extends InSimResponse {

	private final byte connectionId;

	public ConnectionLeaveResponse(ByteBuffer packet) {
		super(PacketType.CONNECTION_LEFT);
		connectionId = packet.get(3);
	}

	public byte getConnectionId() {
		return connectionId;
	}
}
