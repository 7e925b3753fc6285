/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_SCC, the car and camera that LFS views.
 */
package net.sf.jinsim.request;

public class SetCarCameraRequest extends InSimRequest {

	// 255 leaves the car or camera as it is
	private byte uniqueId = (byte) 255;
	private byte cameraType = (byte) 255;

	public void setUniqueId(byte uniqueId) {
		this.uniqueId = uniqueId;
	}

	public void setCameraType(byte cameraType) {
		this.cameraType = cameraType;
	}

	@Override
	public byte[] getBytes() {
		return createPacket(8, 8, 0).put((byte) 0).put(uniqueId).put(cameraType).array();
	}
}
