/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: a packet that LFS sent, decoded.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.sf.jinsim.PacketType;

public abstract class InSimResponse {

	private final PacketType packetType;

	protected InSimResponse(PacketType packetType) {
		this.packetType = packetType;
	}

	public PacketType getPacketType() {
		return packetType;
	}

	/**
	 * Reads a zero-padded string field of the given length at the given offset.
	 */
	protected static String getString(ByteBuffer packet, int offset, int length) {
		int end = 0;
		while (end < length && packet.get(offset + end) != 0) {
			end++;
		}
		return new String(packet.array(), offset, end, StandardCharsets.ISO_8859_1);
	}
}
