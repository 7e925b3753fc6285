/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: the connection that SimpleClient reads and writes.
 */
package net.sf.jinsim;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Channel {

	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;
}
