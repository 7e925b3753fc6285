/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: a position, 65536 = 1 metre.
 */
package net.sf.jinsim.types;

public class InSimVector {

	private final int x;
	private final int y;
	private final int z;

	public InSimVector(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}
}
