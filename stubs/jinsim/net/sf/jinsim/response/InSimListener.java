/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: what the reading thread hands each decoded packet to.
 */
package net.sf.jinsim.response;

public interface InSimListener {

	public void packetReceived(InSimResponse response);
}
