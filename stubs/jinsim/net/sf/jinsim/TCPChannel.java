/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: an InSim connection over TCP.
 */
package net.sf.jinsim;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TCPChannel implements Channel {

	private final Socket socket;

	/**
	 * Opens the socket, so an unreachable host or port throws here.
	 */
	public TCPChannel(String host, int port) throws IOException {
		socket = new Socket(host, port);
		socket.setTcpNoDelay(true);
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}
}
