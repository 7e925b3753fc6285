/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_TINY from LFS, such as the keep-alive.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

import net.sf.jinsim.PacketType;

public class TinyResponse extends InSimResponse {

	private final byte subType;

	public TinyResponse(ByteBuffer packet) {
		super(PacketType.TINY);
		subType = packet.get(3);
	}

	public byte getSubType() {
		return subType;
	}
}
