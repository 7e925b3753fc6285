/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: the connection to LFS has ended.
 */
package net.sf.jinsim.response;

import net.sf.jinsim.PacketType;

public class ConnectionCloseResponse extends InSimResponse {

	public ConnectionCloseResponse() {
		super(PacketType.CLOSE);
	}
}
