/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: the IS_TINY sub-types that the program asks for.
 */
package net.sf.jinsim;

public enum Tiny {
	SEND_CAMERA_POSITION(6), SEND_STATE_INFO(7), ALL_CONNECTIONS(13), ALL_PLAYERS(14), RESTART(19);

	private final byte subType;

	private Tiny(int subType) {
		this.subType = (byte) subType;
	}

	public byte getSubType() {
		return subType;
	}
}
