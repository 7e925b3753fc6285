/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: what sends requests to LFS.
 */
package net.sf.jinsim;

import java.io.IOException;

import net.sf.jinsim.request.InSimRequest;

public interface Client {

	public void send(InSimRequest request) throws IOException;
}
