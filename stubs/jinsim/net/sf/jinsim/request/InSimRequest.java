/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: a packet that the program sends to LFS.
 */
package net.sf.jinsim.request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public abstract class InSimRequest {

	/**
	 * @return the whole packet, laid out as LFS reads it
	 */
	public abstract byte[] getBytes();

	/**
	 * A little-endian buffer of the given size with Size, Type and ReqI filled in.
	 */
	protected static ByteBuffer createPacket(int size, int type, int requestInfo) {
		ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte) size).put((byte) type).put((byte) requestInfo);
		return buffer;
	}

	/**
	 * Writes the string into a zero-padded field of the given length, always leaving a closing zero.
	 */
	protected static void putString(ByteBuffer buffer, int offset, String text, int length) {
		byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.ISO_8859_1);
		buffer.position(offset);
		buffer.put(bytes, 0, Math.min(bytes.length, length - 1));
	}
}
