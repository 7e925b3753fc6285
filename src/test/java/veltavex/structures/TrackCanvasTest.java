/*
 * Tests that TrackCanvas fits a four-node rectangular track to its size and that repainting leaves
 * no trace of a car's old marker. Each test sizes the canvas, then paintWithAnnaAt builds a
 * one-player position map from decoded InSim packets and paints it into one shared image, which
 * the tests then read pixel by pixel.
 */
package veltavex.structures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static veltavex.InSimPackets.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import org.junit.Test;

import net.sf.jinsim.Track;
import net.sf.jinsim.response.MultiCarInfoResponse;
import net.sf.jinsim.response.NewPlayerResponse;

/**
 * The map drawn on a 400 x 200 canvas for a track 200 m long in X and 100 m in Y, X running down
 * the canvas: the 200 m fit the 140 pixels between the 30 pixel paddings, so its corners lie at
 * (30,30), (100,30), (100,170), (30,170).
 */
public class TrackCanvasTest {

	private final TrackCanvas canvas = new TrackCanvas(rectangle(), e -> { });
	/**
	 * A TYPE_INT_ARGB image starts fully transparent, so only pixels the canvas paints can match
	 * black or blue.
	 */
	private final BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_ARGB);

	private static TrackData rectangle() {
		TrackData track = new TrackData(Track.BLACKWOOD_GP);
		// Taken in order, the nodes (0,0), (0,100), (200,100), (200,0) go once round the
		// rectangle's edge.
		int[] x = { 0, 0, 200, 200 }, y = { 0, 100, 100, 0 };
		for (int i = 0; i < 4; i++) {
			track.addOneNode(new OneNode(i, x[i] * 65536, y[i] * 65536, 0, 0, 0, 0, -5, 5, -4, 4));
		}
		track.performInitialCalculations();
		return track;
	}

	private void paintWithAnnaAt(int node) {
		HashMap<PlayerInfo, MiniCompCar> positions = new HashMap<PlayerInfo, MiniCompCar>();
		// The key comes from a decoded IS_NPL and the value from the first car of a decoded
		// IS_MCI, so both pass through the same parsing as live packets.
		positions.put(new PlayerInfo(new NewPlayerResponse(buffer(newPlayer(1, 1, "Anna")))),
				new MiniCompCar(new MultiCarInfoResponse(buffer(multiCar(1, node, 1))).getCarInfoList().get(0)));
		canvas.updatePlayerPositions(positions);
		// Every paint goes into the same image, so a pixel keeps its old colour unless this paint
		// covers it.
		canvas.paint(image.getGraphics());
	}

	@Test
	public void theTrackIsScaledAlongTheSideItIsDrawnOn() {
		canvas.setSize(400, 200);
		paintWithAnnaAt(0);
		Rectangle track = null;
		// The union of 1x1 rectangles over all pure black pixels gives the bounding box of the
		// drawn track; from (30,30) to (100,170) inclusive that is 100-30+1 = 71 wide and 170-30+1
		// = 141 high.
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 200; y++)
				if (image.getRGB(x, y) == Color.black.getRGB())
					track = track == null ? new Rectangle(x, y, 1, 1) : track.union(new Rectangle(x, y, 1, 1));
		assertEquals(new Rectangle(30, 30, 71, 141), track);
	}

	@Test
	public void aCarThatMovesLeavesNoOvalBehind() {
		canvas.setSize(400, 200);
		paintWithAnnaAt(0);
		// Node 0 at (0,0) lands on the corner (30,30), and (30,25) lies inside Anna's blue oval
		// there.
		assertEquals(Color.blue.getRGB(), image.getRGB(30, 25));
		// Node 1 at (0,100) lands on the corner (100,30), so the pixel near (30,30) is blue only
		// if the earlier oval was left behind.
		paintWithAnnaAt(1);
		assertNotEquals(Color.blue.getRGB(), image.getRGB(30, 25));
	}
}
