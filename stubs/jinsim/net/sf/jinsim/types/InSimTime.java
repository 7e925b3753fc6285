/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: a time in milliseconds.
 */
package net.sf.jinsim.types;

public class InSimTime {

	private final int time;

	public InSimTime(int time) {
		this.time = time;
	}

	/**
	 * @return the whole time in milliseconds
	 */
	public int getTime() {
		return time;
	}

	public int getHours() {
		return time / 3600000;
	}

	public int getMinutes() {
		return time / 60000 % 60;
	}

	public int getSeconds() {
		return time / 1000 % 60;
	}

	public int getThousandths() {
		return time % 1000;
	}
}
