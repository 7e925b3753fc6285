/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_NLP, node and lap of each car; the program ignores it, so it is not decoded.
 */
package net.sf.jinsim.response;

import net.sf.jinsim.PacketType;

public class NodeLapInfoResponse extends InSimResponse {

	public NodeLapInfoResponse() {
		super(PacketType.NODE_LAP);
	}
}
