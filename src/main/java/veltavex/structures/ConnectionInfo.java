package veltavex.structures;

import net.sf.jinsim.response.NewConnectionResponse;

/**
 * A connection to the LFS host, as its new connection packet gave it.
 */
public class ConnectionInfo {

	private final NewConnectionResponse connection;

	public ConnectionInfo(NewConnectionResponse connection) {
		this.connection = connection;
	}
}
