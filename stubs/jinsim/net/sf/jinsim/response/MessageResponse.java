/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_MSO, a message; the program ignores it, so it is not decoded.
 */
package net.sf.jinsim.response;

import net.sf.jinsim.PacketType;

public class MessageResponse extends InSimResponse {

	public MessageResponse() {
		super(PacketType.MESSAGE_OUT);
	}
}
