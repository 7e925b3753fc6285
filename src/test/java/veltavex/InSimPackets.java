/*
 * Builds raw little-endian byte arrays for the packets a test feeds to the program or to jinsim
 * response classes, and writes a matching path file for BL1 under data/smx in the working
 * directory. Each builder starts from packet(), which sets the size, type and id bytes, then sets
 * fields at fixed offsets with absolute puts, so every other byte stays zero. writeTrack has to
 * run before the track folder is checked, as the tests call it first.
 */
package veltavex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Test helper: the packets that LFS sends, laid out as InSim does, at track BL1, whose path file
 * writeTrack lays out as a square of four nodes 100 m apart with the finish at node 0.
 */
public class InSimPackets {

	/**
	 * Node coordinates in metres, in path order; multiCar indexes them by node, so it accepts only
	 * nodes 0 to 3.
	 */
	public static final int[] NODE_X = { 0, 0, 100, 100 }, NODE_Y = { 0, 100, 100, 0 };

	public static void writeTrack() throws IOException {
		// 16 header bytes plus 40 per node: three ints and seven floats each.
		ByteBuffer file = ByteBuffer.allocate(16 + 4 * 40).order(ByteOrder.LITTLE_ENDIAN);
		file.put("LFSPTH".getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0).put((byte) 0).putInt(4).putInt(0);
		for (int i = 0; i < 4; i++) {
			// Coordinates are stored times 65536, so node 2 at (100, 100) is written as 6553600
			// for both x and y.
			file.putInt(NODE_X[i] * 65536).putInt(NODE_Y[i] * 65536).putInt(0);
			file.putFloat(0).putFloat(0).putFloat(0).putFloat(-5).putFloat(5).putFloat(-4).putFloat(4);
		}
		Path smx = Files.createDirectories(Paths.get("data", "smx"));
		Files.write(smx.resolve("BL1.pth"), file.array());
	}

	/**
	 * Wraps without copying, so puts through the returned buffer change the array, as
	 * TimingModelTest does to move a car 10 m.
	 */
	public static ByteBuffer buffer(byte[] packet) {
		return ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static ByteBuffer packet(int size, int type, int id) {
		// The relative puts fill bytes 0 and 1; the id goes to byte 3 by absolute index, leaving
		// byte 2 zero.
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).put((byte) size).put((byte) type).put(3, (byte) id);
	}

	private static void putString(ByteBuffer packet, int offset, String text) {
		// No terminator is written; the zeroed buffer supplies the zero bytes after the text.
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(bytes, 0, packet.array(), offset, bytes.length);
	}

	/** IS_STA: raceInProgress 0 no race, 1 race, 2 qualifying */
	public static byte[] state(int raceInProgress) {
		ByteBuffer sta = packet(28, 5, 0).put(15, (byte) raceInProgress);
		putString(sta, 20, "BL1");
		return sta.array();
	}

	/** IS_RST at BL1: a qualifying session when qualifyingMinutes > 0 */
	public static byte[] raceStart(int qualifyingMinutes) {
		// Two shorts at offsets 18 and 22 follow the minutes byte; the track name goes at offset
		// 8, not 20 as in the state packet.
		ByteBuffer rst = packet(28, 17, 0).put(5, (byte) qualifyingMinutes).putShort(18, (short) 4).putShort(22, (short) 2);
		putString(rst, 8, "BL1");
		return rst.array();
	}

	public static byte[] newConnection(int ucid, String name) {
		ByteBuffer ncn = packet(56, 18, ucid);
		putString(ncn, 28, name);
		return ncn.array();
	}

	public static byte[] newPlayer(int plid, int ucid, String name) {
		ByteBuffer npl = packet(76, 21, plid).put(4, (byte) ucid);
		putString(npl, 8, name);
		return npl.array();
	}

	public static byte[] playerPits(int plid) {
		return packet(4, 22, plid).array();
	}

	public static byte[] playerLeaves(int plid) {
		return packet(4, 23, plid).array();
	}

	public static byte[] lap(int plid, int milliseconds) {
		return packet(20, 24, plid).putInt(4, milliseconds).array();
	}

	public static byte[] split(int plid, int split, int milliseconds) {
		return packet(16, 25, plid).putInt(4, milliseconds).put(12, (byte) split).array();
	}

	public static byte[] result(int plid, String name, int bestLap, int place) {
		ByteBuffer res = packet(84, 35, plid).putInt(68, bestLap).put(80, (byte) place);
		putString(res, 28, name);
		return res.array();
	}

	/** IS_MCI with one car at the centre of a node, driving at 50 m/s */
	public static byte[] multiCar(int plid, int node, int lap) {
		// The node picks both the node field at offset 4 and the x and y written at offsets 12 and
		// 16.
		ByteBuffer mci = packet(32, 38, 1).putShort(4, (short) node).putShort(6, (short) lap).put(8, (byte) plid);
		return mci.putInt(12, NODE_X[node] * 65536).putInt(16, NODE_Y[node] * 65536).putShort(24, (short) 16384).array();
	}

	public static byte[] cameraPosition(int viewedPlid, int camera) {
		return packet(32, 9, 0).put(22, (byte) viewedPlid).put(23, (byte) camera).array();
	}
}
