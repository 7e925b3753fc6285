/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_TINY, asking LFS for information.
 */
package net.sf.jinsim.request;

import net.sf.jinsim.Tiny;

public class TinyRequest extends InSimRequest {

	private final Tiny tiny;

	public TinyRequest(Tiny tiny) {
		this.tiny = tiny;
	}

	@Override
	public byte[] getBytes() {
		// every Tiny asks for a reply, so ReqI is non-zero
		return createPacket(4, 3, 1).put(tiny.getSubType()).array();
	}
}
