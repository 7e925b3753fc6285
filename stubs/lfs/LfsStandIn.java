/*
 * Stand-in for Live for Speed (LFS), the host that VeltaVex talks to. It is not the game: it
 * serves InSim on loopback for a made-up qualifying session at Blackwood (BL1), where each joined
 * car drives an oval loop at its lap pace, so that the program can run. It writes the loop's track
 * path file data/smx/BL1.pth in the folder it is started from.
 *
 * Run from this folder: java LfsStandIn.java [port]    (default port 29999)
 * Commands on standard input, one a line:
 *   join <name> <lap seconds>   pace <plid> <lap seconds>   pit <plid>   leave <plid>
 *   restart (new qualifying session)   race (a race session)   close (ends the connection)
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Simulates an InSim host over TCP, where standard-input commands and a timer thread change one
 * shared car list and push packets to the connected client, while a reader thread logs or answers
 * the client's packets.
 */
public class LfsStandIn {

	static final int NODES = 100, SPLIT_1 = 33, SPLIT_2 = 66;
	static final double HALF_LENGTH = 200, HALF_WIDTH = 120; // an oval loop of about 1 km

	static class Car {
		int plid, ucid, lap, lapsDone, bestLap, splitsDone;
		String name;
		double pace;
		boolean pitted;
		long joined, lapStart;
	}

	static final List<Car> cars = new ArrayList<>();
	static int nextId = 1, viewPlid = 0, camera = 2, interval = 0;
	static boolean qualifying = true;
	static Socket socket;
	static OutputStream out;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 29999;
		writeTrackFile();
		// The backlog of one and the serve loop take a single InSim client at a time, whereas LFS
		// accepts several InSim connections at once.
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		System.out.println("LFS stand-in: InSim on 127.0.0.1:" + port + ", track BL1");
		new Thread(() -> serve(server)).start();
		new Thread(LfsStandIn::drive).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			try {
				command(line.trim().split("\\s+"));
			} catch (RuntimeException e) {
				System.out.println("? " + line);
			}
		}
	}

	static void writeTrackFile() throws IOException {
		ByteBuffer file = ByteBuffer.allocate(16 + NODES * 40).order(ByteOrder.LITTLE_ENDIAN);
		file.put("LFSPTH".getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0).put((byte) 0);
		file.putInt(NODES).putInt(0);
		for (int i = 0; i < NODES; i++) {
			double angle = 2 * Math.PI * i / NODES, dx = -HALF_LENGTH * Math.sin(angle), dy = HALF_WIDTH * Math.cos(angle);
			file.putInt(x(angle)).putInt(y(angle)).putInt(0);
			file.putFloat((float) (dx / Math.hypot(dx, dy))).putFloat((float) (dy / Math.hypot(dx, dy))).putFloat(0);
			file.putFloat(-6).putFloat(6).putFloat(-5).putFloat(5);
		}
		Files.createDirectories(Paths.get("data", "smx"));
		try (FileOutputStream pth = new FileOutputStream("data/smx/BL1.pth")) {
			pth.write(file.array());
		}
	}

	static void serve(ServerSocket server) {
		while (true) {
			try (Socket client = server.accept()) {
				DataInputStream in = new DataInputStream(client.getInputStream());
				synchronized (LfsStandIn.class) {
					socket = client;
					out = client.getOutputStream();
				}
				System.out.println("connected");
				while (true) {
					int size = in.readUnsignedByte();
					byte[] bytes = new byte[size];
					bytes[0] = (byte) size;
					in.readFully(bytes, 1, size - 1);
					received(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN));
				}
			} catch (IOException e) {
				synchronized (LfsStandIn.class) {
					out = null;
				}
				System.out.println("connection ended");
			}
		}
	}

	static synchronized void received(ByteBuffer p) {
		switch (p.get(1)) {
			case 1: // IS_ISI
				// Only the interval and the program name are read, unlike LFS, which checks the
				// admin password, sends car updates over UDP when a UDP port is set, and replies
				// with IS_VER when ReqI is not zero.
				interval = p.getShort(10) & 0xFFFF;
				System.out.println("IS_ISI " + string(p, 28, 16) + " flags " + p.getShort(6) + " interval " + interval);
				break;
			case 3: // IS_TINY
				int reqI = p.get(2);
				switch (p.get(3)) {
					case 0: System.out.println("keep-alive answered"); break;
					case 6: send(cameraPosition(reqI)); break;
					case 7: send(state(reqI)); break;
					case 13: for (Car car : cars) send(newConnection(car, reqI)); break;
					case 14: for (Car car : cars) send(newPlayer(car, reqI)); break;
					case 19: send(raceStart(reqI)); break;
				}
				break;
			case 8: // IS_SCC
				if (p.get(4) != (byte) 255) viewPlid = p.get(4) & 0xFF;
				if (p.get(5) != (byte) 255) camera = p.get(5) & 0xFF;
				System.out.println("IS_SCC PLID " + (p.get(4) & 0xFF) + " camera " + (p.get(5) & 0xFF));
				break;
			case 45: // IS_BTN
				// Buttons are only logged here, so the client gets no button clicks or
				// button-function packets back, unlike LFS, which shows the buttons to the user.
				System.out.println("IS_BTN ReqI " + p.get(2) + " style " + (p.get(6) & 0xFF) + " text \"" + string(p, 12, p.capacity() - 12) + "\"");
				break;
		}
	}

	static synchronized void command(String[] words) {
		long now = System.currentTimeMillis();
		switch (words[0]) {
			case "join":
				Car car = new Car();
				car.plid = car.ucid = nextId++;
				car.name = words[1];
				car.pace = Double.parseDouble(words[2]);
				car.joined = car.lapStart = now;
				car.lap = 1;
				cars.add(car);
				send(newConnection(car, 0));
				send(newPlayer(car, 0));
				System.out.println("joined PLID " + car.plid + " " + car.name);
				break;
			case "pace": // the car keeps its place on the lap
				Car paced = find(words[1]);
				double lapShare = (now - paced.lapStart) / (paced.pace * 1000);
				paced.pace = Double.parseDouble(words[2]);
				paced.lapStart = now - (long) (lapShare * paced.pace * 1000);
				break;
			case "pit":
				Car pitting = find(words[1]);
				pitting.pitted = true;
				send(packet(4, 22, 0).put((byte) pitting.plid));
				break;
			case "leave":
				Car leaving = find(words[1]);
				cars.remove(leaving);
				if (viewPlid == leaving.plid) viewPlid = 0;
				send(packet(4, 23, 0).put((byte) leaving.plid));
				send(packet(8, 19, 0).put((byte) leaving.ucid).put((byte) 0).put((byte) cars.size()));
				break;
			case "restart":
			case "race":
				qualifying = words[0].equals("restart");
				for (Car c : cars) {
					c.lap = 1;
					c.lapsDone = c.bestLap = c.splitsDone = 0;
					c.joined = c.lapStart = now;
				}
				send(raceStart(0));
				send(state(0));
				break;
			case "close":
				try {
					if (socket != null) socket.close();
				} catch (IOException e) {
				}
				break;
			default: throw new IllegalArgumentException();
		}
	}

	static Car find(String plid) {
		for (Car car : cars) {
			if (car.plid == Integer.parseInt(plid)) return car;
		}
		throw new IllegalArgumentException();
	}

	/** Moves the cars in real time, sends their splits, laps and results, and IS_MCI every Interval. */
	static void drive() {
		long lastKeepAlive = System.currentTimeMillis();
		while (true) {
			try {
				Thread.sleep(interval > 0 ? interval : 50);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (LfsStandIn.class) {
				long now = System.currentTimeMillis();
				List<Car> onTrack = new ArrayList<>();
				for (Car car : cars) {
					if (car.pitted) continue;
					onTrack.add(car);
					int time = (int) (now - car.lapStart);
					if (time >= car.pace * 1000) {
						lapDone(car, time, now);
						time = 0;
					}
					int node = (int) (time / (car.pace * 1000) * NODES);
					if (car.splitsDone < 2 && node >= (car.splitsDone == 0 ? SPLIT_1 : SPLIT_2)) {
						car.splitsDone++;
						send(packet(16, 25, 0).put((byte) car.plid).putInt(time).putInt((int) (now - car.joined)).put((byte) car.splitsDone));
					}
				}
				for (int first = 0; interval > 0 && first < onTrack.size(); first += 8) {
					int count = Math.min(8, onTrack.size() - first);
					ByteBuffer mci = packet(4 + 28 * count, 38, 0).put((byte) count);
					for (int i = 0; i < count; i++) {
						Car car = onTrack.get(first + i);
						double lapShare = (now - car.lapStart) / (car.pace * 1000);
						double angle = 2 * Math.PI * lapShare;
						mci.putShort((short) (lapShare * NODES)).putShort((short) car.lap).put((byte) car.plid).put((byte) (first + i + 1)).putShort((short) 0);
						mci.putInt(x(angle)).putInt(y(angle)).putInt(0);
						double speed = 2 * Math.PI / car.pace * Math.hypot(HALF_LENGTH * Math.sin(angle), HALF_WIDTH * Math.cos(angle));
						mci.putShort((short) (speed * 327.68)).putShort((short) 0).putShort((short) 0).putShort((short) 0);
					}
					send(mci);
				}
				if (now - lastKeepAlive >= 30000) {
					lastKeepAlive = now;
					send(packet(4, 3, 0));
				}
			}
		}
	}

	static void lapDone(Car car, int time, long now) {
		car.lapsDone++;
		car.lap++;
		car.splitsDone = 0;
		car.lapStart = now;
		if (car.bestLap == 0 || time < car.bestLap) car.bestLap = time;
		send(packet(20, 24, 0).put((byte) car.plid).putInt(time).putInt((int) (now - car.joined)).putShort((short) car.lapsDone));
		int place = 0, results = 0;
		for (Car other : cars) {
			if (other.bestLap > 0) results++;
			if (other != car && other.bestLap > 0 && other.bestLap < car.bestLap) place++;
		}
		ByteBuffer res = packet(84, 35, 0).put((byte) car.plid);
		putString(res, 4, "user" + car.ucid, 24);
		putString(res, 28, car.name, 24);
		putString(res, 60, "XRT", 4);
		res.putInt(64, (int) (now - car.joined)).putInt(68, car.bestLap).putShort(76, (short) car.lapsDone);
		res.put(80, (byte) place).put(81, (byte) results);
		send(res);
	}

	/** The loop's position at an angle, 65536 = 1 m. */
	static int x(double angle) {
		return (int) (HALF_LENGTH * Math.cos(angle) * 65536);
	}

	static int y(double angle) {
		return (int) (HALF_WIDTH * Math.sin(angle) * 65536);
	}

	static ByteBuffer raceStart(int reqI) {
		ByteBuffer rst = packet(28, 17, reqI).put(4, (byte) (qualifying ? 0 : 5)).put(5, (byte) (qualifying ? 20 : 0)).put(6, (byte) cars.size());
		putString(rst, 8, "BL1", 6);
		return rst.putShort(18, (short) NODES).putShort(20, (short) 0).putShort(22, (short) SPLIT_1).putShort(24, (short) SPLIT_2);
	}

	static ByteBuffer state(int reqI) {
		ByteBuffer sta = packet(28, 5, reqI).putFloat(4, 1).put(10, (byte) camera).put(11, (byte) viewPlid);
		sta.put(12, (byte) cars.size()).put(13, (byte) cars.size()).put(15, (byte) (qualifying ? 2 : 1));
		putString(sta, 20, "BL1", 6);
		return sta;
	}

	static ByteBuffer cameraPosition(int reqI) {
		return packet(32, 9, reqI).put(22, (byte) viewPlid).put(23, (byte) camera).putFloat(24, 60);
	}

	static ByteBuffer newConnection(Car car, int reqI) {
		ByteBuffer ncn = packet(56, 18, reqI).put((byte) car.ucid);
		putString(ncn, 4, "user" + car.ucid, 24);
		putString(ncn, 28, car.name, 24);
		return ncn.put(53, (byte) cars.size());
	}

	static ByteBuffer newPlayer(Car car, int reqI) {
		ByteBuffer npl = packet(76, 21, reqI).put((byte) car.plid).put((byte) car.ucid);
		putString(npl, 8, car.name, 24);
		putString(npl, 40, "XRT", 4);
		return npl.put(73, (byte) cars.size());
	}

	static ByteBuffer packet(int size, int type, int reqI) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).put((byte) size).put((byte) type).put((byte) reqI);
	}

	static void putString(ByteBuffer p, int offset, String text, int length) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(bytes, 0, p.array(), offset, Math.min(bytes.length, length - 1));
	}

	static String string(ByteBuffer p, int offset, int length) {
		int end = 0;
		while (end < length && p.get(offset + end) != 0) end++;
		return new String(p.array(), offset, end, StandardCharsets.ISO_8859_1);
	}

	static synchronized void send(ByteBuffer p) {
		if (out == null) return;
		try {
			out.write(p.array());
			out.flush();
		} catch (IOException e) {
			out = null;
		}
	}
}
