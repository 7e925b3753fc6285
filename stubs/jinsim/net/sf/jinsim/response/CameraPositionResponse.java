/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_CPP, the camera position.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

import net.sf.jinsim.PacketType;

public class CameraPositionResponse extends InSimResponse {

	private final byte playerIndex;
	private final byte cameraType;

	public CameraPositionResponse(ByteBuffer packet) {
		super(PacketType.CAMERA_POSITION);
		playerIndex = packet.get(22);
		cameraType = packet.get(23);
	}

	/**
	 * @return the PLID of the viewed car, 0 when no car is viewed
	 */
	public byte getPlayerIndex() {
		return playerIndex;
	}

	public byte getCameraType() {
		return cameraType;
	}
}
