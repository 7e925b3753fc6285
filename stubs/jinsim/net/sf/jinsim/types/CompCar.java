/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: one car of an IS_MCI packet.
 */
package net.sf.jinsim.types;

import java.nio.ByteBuffer;

public class CompCar {

	private final int node;
	private final int lap;
	private final byte playerId;
	private final InSimVector position;
	private final short speed;

	/**
	 * Reads the 28-byte CompCar that starts at the given offset.
	 */
	public CompCar(ByteBuffer packet, int offset) {
		node = packet.getShort(offset) & 0xFFFF;
		lap = packet.getShort(offset + 2) & 0xFFFF;
		playerId = packet.get(offset + 4);
		position = new InSimVector(packet.getInt(offset + 8), packet.getInt(offset + 12), packet.getInt(offset + 16));
		speed = packet.getShort(offset + 20);
	}

	public int getNode() {
		return node;
	}

	/**
	 * @return the lap the car is on, 1 on its first lap
	 */
	public int getLap() {
		return lap;
	}

	public byte getPlayerId() {
		return playerId;
	}

	public InSimVector getPosition() {
		return position;
	}

	/**
	 * @return the raw speed, 32768 = 100 m/s
	 */
	public short getSpeed() {
		return speed;
	}
}
