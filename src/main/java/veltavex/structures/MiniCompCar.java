package veltavex.structures;

import net.sf.jinsim.types.CompCar;
import net.sf.jinsim.types.InSimVector;

/**
 * The part of a CompCar that the timing and the track map keep.
 */
public class MiniCompCar {

	private final int node;
	private final int lap;
	private final short speed;
	private final InSimVector position;

	public MiniCompCar(CompCar compCar) {
		node = compCar.getNode();
		lap = compCar.getLap();
		speed = compCar.getSpeed();
		position = compCar.getPosition();
	}

	public int getNode() {
		return node;
	}

	public int getLap() {
		return lap;
	}

	public short getSpeed() {
		return speed;
	}

	public InSimVector getPosition() {
		return position;
	}
}
