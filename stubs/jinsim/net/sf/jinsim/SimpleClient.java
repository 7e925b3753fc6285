/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: connects to LFS, sends requests and hands every packet
 * that LFS sends to the listeners, from a reading thread of its own.
 */
package net.sf.jinsim;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.jinsim.request.InSimRequest;
import net.sf.jinsim.request.InitRequest;
import net.sf.jinsim.response.CameraPositionResponse;
import net.sf.jinsim.response.ConnectionCloseResponse;
import net.sf.jinsim.response.ConnectionLeaveResponse;
import net.sf.jinsim.response.InSimListener;
import net.sf.jinsim.response.InSimResponse;
import net.sf.jinsim.response.LapTimeResponse;
import net.sf.jinsim.response.MultiCarInfoResponse;
import net.sf.jinsim.response.NewConnectionResponse;
import net.sf.jinsim.response.NewPlayerResponse;
import net.sf.jinsim.response.PlayerLeavingResponse;
import net.sf.jinsim.response.PlayerPitsResponse;
import net.sf.jinsim.response.RaceStartResponse;
import net.sf.jinsim.response.ResultResponse;
import net.sf.jinsim.response.SplitTimeResponse;
import net.sf.jinsim.response.StateResponse;
import net.sf.jinsim.response.TinyResponse;

public class SimpleClient implements Client {

	private static final byte[] KEEP_ALIVE = { 4, 3, 0, 0 };

	private final List<InSimListener> listeners = new CopyOnWriteArrayList<InSimListener>();
	private OutputStream out;

	public void addListener(InSimListener listener) {
		listeners.add(listener);
	}

	/**
	 * Sends IS_ISI over the channel, then starts reading what LFS sends.
	 */
	public void connect(Channel channel, String adminPassword, String name, short flags, int interval, int udpPort) throws IOException {
		out = channel.getOutputStream();
		final DataInputStream in = new DataInputStream(channel.getInputStream());
		send(new InitRequest(adminPassword, name, flags, interval, udpPort));

		Thread reader = new Thread(new Runnable() {
			public void run() {
				read(in);
			}
		}, "InSim reader");
		reader.setDaemon(true);
		reader.start();
	}

	public void send(InSimRequest request) throws IOException {
		write(request.getBytes());
	}

	private synchronized void write(byte[] packet) throws IOException {
		out.write(packet);
		out.flush();
	}

	private void read(DataInputStream in) {
		try {
			while (true) {
				int size = in.readUnsignedByte();
				byte[] packet = new byte[size];
				packet[0] = (byte) size;
				in.readFully(packet, 1, packet.length - 1);
				InSimResponse response = decode(ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN));
				if (response instanceof TinyResponse && ((TinyResponse) response).getSubType() == 0) {
					write(KEEP_ALIVE);
				}
				if (response != null) {
					fire(response);
				}
			}
		} catch (IOException e) {
			// the socket has ended
		}
		fire(new ConnectionCloseResponse());
	}

	private void fire(InSimResponse response) {
		for (InSimListener listener : listeners) {
			listener.packetReceived(response);
		}
	}

	/**
	 * @return the response for a packet type that the program reads, or null for one it ignores
	 */
	private static InSimResponse decode(ByteBuffer packet) {
		switch (packet.get(1)) {
			case 3: return new TinyResponse(packet);
			case 5: return new StateResponse(packet);
			case 9: return new CameraPositionResponse(packet);
			case 17: return new RaceStartResponse(packet);
			case 18: return new NewConnectionResponse(packet);
			case 19: return new ConnectionLeaveResponse(packet);
			case 21: return new NewPlayerResponse(packet);
			case 22: return new PlayerPitsResponse(packet);
			case 23: return new PlayerLeavingResponse(packet);
			case 24: return new LapTimeResponse(packet);
			case 25: return new SplitTimeResponse(packet);
			case 35: return new ResultResponse(packet);
			case 38: return new MultiCarInfoResponse(packet);
			default: return null;
		}
	}
}
