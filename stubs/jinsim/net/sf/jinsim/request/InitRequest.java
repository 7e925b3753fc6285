/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_ISI, the first packet after connecting.
 */
package net.sf.jinsim.request;

import java.nio.ByteBuffer;

public class InitRequest extends InSimRequest {

	public static final short LOCAL = 4;
	public static final short RECEIVE_MULTI_CAR_INFO = 32;

	private final String adminPassword;
	private final String name;
	private final short flags;
	private final int interval;
	private final int udpPort;

	public InitRequest(String adminPassword, String name, short flags, int interval, int udpPort) {
		this.adminPassword = adminPassword;
		this.name = name;
		this.flags = flags;
		this.interval = interval;
		this.udpPort = udpPort;
	}

	@Override
	public byte[] getBytes() {
		ByteBuffer packet = createPacket(44, 1, 0);
		packet.putShort(4, (short) udpPort);
		packet.putShort(6, flags);
		packet.putShort(10, (short) interval);
		putString(packet, 12, adminPassword, 16);
		putString(packet, 28, name, 16);
		return packet.array();
	}
}
