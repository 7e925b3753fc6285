/*
 * All tests share one running program, started once in startProgram, and one list of the packets
 * the program has sent, filled by a reader thread. The list is never cleared, so each test takes a
 * mark() before sending and searches only later packets. Test threads read Swing components
 * through onEdt, and every wait polls every 20 ms for up to 5 s before failing. The session
 * helpers wait for the program's answer before returning, so a test's next packets are handled
 * after the session change.
 */
package veltavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veltavex.InSimPackets.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import veltavex.models.TrackModel;
import veltavex.structures.PlayerDisplayRow;
import veltavex.structures.QualiTickerPrefs;
import veltavex.structures.TrackCanvas;

/**
 * Runs the program against a test that acts as LFS on the configured InSim port: packets go in
 * over the socket, and the test reads the window and the packets that the program sends. The
 * connection stays open, since the program exits when LFS closes it.
 */
public class VeltaVexTest {

	/**
	 * Shared by the reader thread and the tests; every access synchronizes on the list itself.
	 */
	private static final List<byte[]> sent = new ArrayList<byte[]>();
	private static OutputStream lfs;
	private static Frame window;

	@BeforeClass
	public static void startProgram() throws Exception {
		// The path file must exist before the track folder is checked, and the listening socket
		// must be open before the program connects to the configured port.
		writeTrack();
		TrackModel.checkSMXFolderPath();
		ServerSocket server = new ServerSocket(QualiTickerPrefs.getHostPort(), 1, InetAddress.getLoopbackAddress());
		new VeltaVex();
		Socket socket = server.accept();
		lfs = socket.getOutputStream();
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					// Each packet starts with its size byte, which is consumed here and put back
					// so stored packets keep their full layout.
					byte[] packet = new byte[in.readUnsignedByte()];
					packet[0] = (byte) packet.length;
					in.readFully(packet, 1, packet.length - 1);
					synchronized (sent) {
						sent.add(packet);
					}
				}
			} catch (Exception e) {
				// the test JVM ends
			}
		});
		// A daemon thread lets the JVM end while the thread is still blocked on the open socket.
		reader.setDaemon(true);
		reader.start();
		// If no frame is a VeltaVexGUI, window stays null and the window checks fail.
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof VeltaVexGUI) window = frame;
		}
	}

	private static void send(byte[]... packets) throws Exception {
		for (byte[] packet : packets) lfs.write(packet);
		lfs.flush();
	}

	private static int mark() {
		synchronized (sent) {
			return sent.size();
		}
	}

	/** Waits for a packet sent by the program since the mark, and returns its index. */
	private static int awaitSent(int from, Predicate<byte[]> match) throws Exception {
		// Scanning starts at from on every pass, so the first matching index at or after it is
		// returned.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			synchronized (sent) {
				for (int i = from; i < sent.size(); i++) {
					if (match.test(sent.get(i))) return i;
				}
			}
		}
		throw new AssertionError("the program did not send the expected packet");
	}

	private static int awaitButton(int from, String text) throws Exception {
		// Type byte 45 with text from offset 12, the button layout that LFSDisplayUpdaterTest also
		// reads.
		return awaitSent(from, p -> p[1] == 45 && buttonText(p).equals(text));
	}

	private static String buttonText(byte[] button) {
		// Also stops at the packet's end, so a text with no zero byte after it still ends; a zero
		// at offset 12 gives an empty string.
		int end = 12;
		while (end < button.length && button[end] != 0) end++;
		return new String(button, 12, end - 12, StandardCharsets.ISO_8859_1);
	}

	private static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		// invokeAndWait blocks until the call has run on the event dispatch thread, so Swing state
		// is read there; a checked exception reaches the caller wrapped.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	/** Waits until the window shows what the call returns. */
	private static void awaitWindow(Object expected, Callable<Object> call) throws Exception {
		Object actual = null;
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			actual = onEdt(call);
			// expected must not be null; boxed numbers compare by value, so 2 matches
			// rows().size().
			if (expected.equals(actual)) return;
		}
		assertEquals(expected, actual);
	}

	/**
	 * Depth first, each parent before its children, in the order the containers hold them.
	 */
	private static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}

	private static String labelAfter(String caption) {
		List<JLabel> labels = find(window, JLabel.class);
		for (int i = 0; i < labels.size() - 1; i++) {
			// Relies on the value label coming right after its caption in that order; returns null
			// if the caption is missing or last.
			if (labels.get(i).getText().equals(caption)) return labels.get(i + 1).getText();
		}
		return null;
	}

	/** Each row as "name status status", top to bottom. */
	private static List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (PlayerDisplayRow row : find(window, PlayerDisplayRow.class)) {
			List<JLabel> labels = find(row, JLabel.class);
			int count = labels.size();
			// The last two labels of a row are its two status texts; the name is the raw one, with
			// colour codes.
			rows.add(row.getPlayer().getPlayerName() + " " + labels.get(count - 2).getText() + " " + labels.get(count - 1).getText());
		}
		return rows;
	}

	/** Starts a session and waits until the program has handled the race start and asks for the players. */
	private static void startSession(int qualifyingMinutes) throws Exception {
		int from = mark();
		send(raceStart(qualifyingMinutes));
		// The mark taken before sending keeps earlier sessions' requests from matching, and the
		// second wait starts at the first match, so the two requests must come in this order.
		int askedConnections = awaitSent(from, p -> Arrays.equals(p, new byte[] { 4, 3, 1, 13 }));
		awaitSent(askedConnections, p -> Arrays.equals(p, new byte[] { 4, 3, 1, 14 }));
	}

	/** A qualifying session with Anna (PLID 1) and Bob (PLID 2) joined. */
	private static void qualifyingWithAnnaAndBob() throws Exception {
		startSession(20);
		send(newConnection(1, "anna"), newConnection(2, "bob"), newPlayer(1, 1, "^1Anna"), newPlayer(2, 2, "Bob"));
		awaitWindow(2, () -> rows().size());
	}

	@Test
	public void startSendsInitAndRequestsAndOpensTheWindow() throws Exception {
		// Waits for at least three packets; indexes 0 to 2 are the first the program sent whatever
		// tests ran before, as the list is never cleared.
		awaitSent(2, p -> true);
		byte[] init = sent.get(0);
		assertEquals(44, init[0]);
		assertEquals(1, init[1]);
		assertEquals(36, buffer(init).getShort(6)); // ISF_MCI + ISF_LOCAL
		assertEquals(50, buffer(init).getShort(10));
		assertEquals("secret", new String(init, 12, 6, StandardCharsets.ISO_8859_1));
		assertEquals("Quali Ticker", new String(init, 28, 12, StandardCharsets.ISO_8859_1));
		assertArrayEquals(new byte[] { 4, 3, 1, 19 }, sent.get(1));
		assertArrayEquals(new byte[] { 4, 3, 1, 7 }, sent.get(2));
		assertEquals("VeltaVex 1.0", window.getTitle());
		assertTrue(window.isVisible());
	}

	@Test
	public void raceStartSetsTheSessionAndClearsTheLastOne() throws Exception {
		qualifyingWithAnnaAndBob();
		send(lap(1, 61000), lap(1, 60000));
		awaitWindow("Anna - 1:00.00", () -> labelAfter("Fastest Lap In Session: "));

		// A race start with no qualifying minutes clears the fastest lap and all rows.
		startSession(0);
		assertEquals("No Laps Completed", labelAfter("Fastest Lap In Session: "));
		assertEquals(0, (int) onEdt(() -> rows().size()));
		// Carl joins in the race; the state after him turns the session to qualifying, so the
		// ticker's "No laps completed" proves his packets were handled, and leaves none behind
		int from = mark();
		send(newConnection(3, "carl"), newPlayer(3, 3, "Carl"), state(2));
		awaitButton(from, "No laps completed");
		assertEquals(0, (int) onEdt(() -> rows().size()));
	}

	@Test
	public void playerRowsFollowThePackets() throws Exception {
		qualifyingWithAnnaAndBob();
		send(newConnection(3, "carl"), newPlayer(3, 3, "^4Carl"));
		awaitWindow(Arrays.asList("^1Anna Yes No", "Bob Yes No", "^4Carl Yes No"), () -> rows());
		// Anna's car packet turns her second status to Yes, Bob leaving removes his row, and Carl
		// pitting turns both of his to No.
		send(multiCar(1, 1, 2), playerLeaves(2), playerPits(3));
		awaitWindow(Arrays.asList("^1Anna Yes Yes", "^4Carl No No"), () -> rows());
	}

	@Test
	public void lapsAndSplitsShowTheFastestLapAndBestSplits() throws Exception {
		qualifyingWithAnnaAndBob();
		// Anna's laps and split; the labels and messages then show her plain name, without the ^1
		// code.
		send(lap(1, 66000), split(1, 1, 21500), lap(1, 65070), result(1, "^1Anna", 65070, 0));
		awaitWindow("Anna - 1:05.07 (Split 1: 21.50) ", () -> labelAfter("Fastest Lap In Session: "));
		assertEquals("Split 1: 21.50 (Anna)", labelAfter("Best Splits:"));
		String messages = onEdt(() -> find(window, JTextArea.class).get(0).getText());
		assertTrue(messages, messages.contains(" - Best Split 1: Anna - 21.50\n"));
		awaitWindow(true, () -> find(window, JTextArea.class).get(0).getText().endsWith(" - Laptime: Anna - 1:05.07 (1st position)"));
	}

	@Test
	public void trackMapShowsTheTrackAndTheCars() throws Exception {
		qualifyingWithAnnaAndBob();
		awaitWindow(true, () -> find(window, JLabel.class).stream().anyMatch(l -> l.getText().equals(" Blackwood GP Track (BL1) - 0.249 miles (0.400 km)")));
		// the map's timer sizes the canvas to the viewport it is seen in, so it never scrolls
		awaitWindow(true, () -> {
			TrackCanvas canvas = find(window, TrackCanvas.class).get(0);
			return canvas.getParent().getWidth() > 0 && canvas.getParent().getSize().equals(canvas.getPreferredSize());
		});
		send(multiCar(1, 0, 1));
		// node 0 is the map's top left corner at (30, 30); a car on its first lap is a blue oval there
		awaitWindow(0xFF0000FF, () -> {
			TrackCanvas canvas = find(window, TrackCanvas.class).get(0);
			BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
			canvas.paint(image.getGraphics());
			// Five pixels above node 0's point at (30, 30); the canvas is painted into an image so
			// the colour can be read.
			return image.getRGB(30, 25);
		});
	}

	@Test
	public void rowButtonsSetTheCamera() throws Exception {
		qualifyingWithAnnaAndBob();
		String[] buttons = { "TV", "Driver", "Custom", "Chase", "Heli" };
		// Expected camera byte for each button, in the same order.
		int[] cameras = { 2, 3, 4, 0, 1 };
		for (int i = 0; i < buttons.length; i++) {
			String button = buttons[i];
			byte camera = (byte) cameras[i];
			int from = mark();
			onEdt(() -> {
				// Row 1 is Bob, PLID 2, which is byte 4 of the expected packet; the camera is byte
				// 5, and a four-byte request must follow it.
				for (AbstractButton b : find(find(window, PlayerDisplayRow.class).get(1), AbstractButton.class)) {
					if (b.getText().equals(button)) b.doClick();
				}
				return null;
			});
			int setCamera = awaitSent(from, p -> Arrays.equals(p, new byte[] { 8, 8, 0, 0, 2, camera, 0, 0 }));
			awaitSent(setCamera, p -> Arrays.equals(p, new byte[] { 4, 3, 1, 6 }));
		}
	}

	@Test
	public void clickOnACarSetsTheCameraWithTheLastCameraType() throws Exception {
		qualifyingWithAnnaAndBob();
		int from = mark();
		// The camera packet sets camera 3 as the last type, and Bob's car is placed at node 0,
		// drawn at (30, 30).
		send(cameraPosition(0, 3), multiCar(2, 0, 1));
		// Clicks repeat every 50 ms until any packet of type 8 has been sent or 5 s pass; the
		// exact packet is checked after.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			onEdt(() -> {
				TrackCanvas canvas = find(window, TrackCanvas.class).get(0);
				canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, 30, 30, 1, false));
				return null;
			});
			synchronized (sent) {
				if (sent.subList(from, sent.size()).stream().anyMatch(p -> p[1] == 8)) break;
			}
		}
		awaitSent(from, p -> Arrays.equals(p, new byte[] { 8, 8, 0, 0, 2, 3, 0, 0 }));
	}

	@Test
	public void tickerSaysWhyItShowsNoGap() throws Exception {
		startSession(0);
		// In a race session the ticker's button text is empty.
		awaitButton(mark(), "");
		qualifyingWithAnnaAndBob();
		awaitButton(mark(), "No laps completed");
		// Anna has laps, but the camera packet views PLID 0, which no player has.
		send(lap(1, 61000), lap(1, 60000), cameraPosition(0, 2));
		// The mark is taken after the send, so this matches only a button sent from then on.
		awaitButton(mark(), "No player viewed");
		int from = mark();
		// Viewing Bob, who has sent no lap or car packets, gives Not on hotlap.
		send(cameraPosition(2, 2));
		int button = awaitButton(from, "Not on hotlap");
		byte[] bytes = sent.get(button);
		// Bytes 2 to 11 of that button: width 60 at offset 10 as in the gap buttons, but 0 at
		// offset 6, where a gap has style 5 or 4.
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 40, (byte) 150, 60, 20 }, Arrays.copyOfRange(bytes, 2, 12));
	}
}
