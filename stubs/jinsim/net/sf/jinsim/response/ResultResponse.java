/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_RES, a confirmed result.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

import net.sf.jinsim.PacketType;
import net.sf.jinsim.types.InSimTime;

public class ResultResponse extends InSimResponse {

	private final String nickname;
	private final InSimTime bestLapTime;
	private final int resultPosition;

	public ResultResponse(ByteBuffer packet) {
		super(PacketType.RESULT_CONFIRMED);
		nickname = getString(packet, 28, 24);
		bestLapTime = new InSimTime(packet.getInt(68));
		int resultNum = packet.get(80) & 0xFF;
		resultPosition = resultNum == 255 ? -1 : resultNum;
	}

	public String getNickname() {
		return nickname;
	}

	public InSimTime getBestLapTime() {
		return bestLapTime;
	}

	/**
	 * @return the place in the table, 0 for first, or -1 when the result was not added to it
	 */
	public int getResultPosition() {
		return resultPosition;
	}
}
