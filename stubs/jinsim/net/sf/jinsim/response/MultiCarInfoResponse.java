/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_MCI, the position of up to eight cars.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.sf.jinsim.PacketType;
import net.sf.jinsim.types.CompCar;

public class MultiCarInfoResponse extends InSimResponse {

	private final List<CompCar> carInfoList = new ArrayList<CompCar>(8);

	public MultiCarInfoResponse(ByteBuffer packet) {
		super(PacketType.MULIT_CAR_INFO);
		int numberOfCars = packet.get(3) & 0xFF;
		for (int i = 0; i < numberOfCars; i++) {
			carInfoList.add(new CompCar(packet, 4 + i * 28));
		}
	}

	public List<CompCar> getCarInfoList() {
		return carInfoList;
	}
}
