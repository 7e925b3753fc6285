package veltavex.structures;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.JPanel;

import veltavex.VeltaVexGUI;
import veltavex.VeltaVexStart;

/**
 * Draws the track centre line as a polygon scaled to the component size, plus one oval and name
 * per player on lap 1 or later. A click near an oval sends a "ViewPlayer" action carrying the
 * player ID.
 */
public class TrackCanvas extends JPanel
{
	private static final long serialVersionUID = -2806741103405871329L;
	
	private TrackData trackData;
	
	/**
	 * maximumX at Integer.MIN_VALUE means "bounds not yet worked out", so createTrackPolygon
	 * computes the bounds only once per canvas. The other bounds start at the opposite extreme, so
	 * the computed range is that of the nodes alone.
	 */
	private int maximumX = Integer.MIN_VALUE;
	private int maximumY = Integer.MIN_VALUE;
	private int minimumX = Integer.MAX_VALUE;
	private int minimumY = Integer.MAX_VALUE;
	
	private int trackWidth;
	private int trackHeight;
	
	private Polygon trackCentrePolygon;
	
	/* last recorded size and preferred size of the track map component */
	private Dimension lastSize;
	private Dimension preferredSize;
	
	/* positions of the players on the track */
	private HashMap<PlayerInfo,MiniCompCar> playerPositions = new HashMap<PlayerInfo,MiniCompCar>();
	
	/* diameter of the oval used to show the position of players on the track */
	private final int ovalDiameter = 10;
	
	/* coordinates of each player drawn on the map */
	private HashMap<Byte,Point> playersDrawnOnMap = new HashMap<Byte,Point>();
	
	/* action listener to be notified when a player on the track map is clicked */
	private ActionListener listener;
	
	/**
	 * The track data must already hold nodes. setupTrackCanvas builds the polygon at once, and
	 * getAllNodes returns null when there are none, which makes the bounds loop throw.
	 */
	public TrackCanvas(TrackData trackData, ActionListener listener)
	{
		this.trackData = trackData;
		this.listener = listener;
		
		setupTrackCanvas();
	}
	
	
	/**
	 * Sets up the track canvas, calculating any necessary values for the track
	 * to be drawn, as well as initialising listeners for this control.
	 */
	private void setupTrackCanvas()
	{
		/* the map is drawn on white, which paintComponent clears it to */
		setBackground(Color.white);
		
		/* add mouse listener to detect clicks on player icons to bring up view player dialog */
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				handleMouseClickOnMap(e);
			}
		});
		
		/* create the track polygon, since that's rarely going to change */
		createTrackPolygon();
	}
	
	
	/**
	 * Creates the track polygon, used in drawing the track centre line
	 */
	public void createTrackPolygon()
	{
		/* calculate bounds of the track */
		OneNode[] allNodes = trackData.getAllNodes();
		if (maximumX == Integer.MIN_VALUE)
		{
			for (OneNode oneNode : allNodes)
			{
				/* get the x node and y node scaled to suit screen,
				 * the z node is irrelevant here, 
				 * and it's irrelevant if in cm per pixel or whatever */
				int centreX = (int)(oneNode.getCentreX() / 65536d);
				// Dividing by 65536 scales the raw coordinate down, e.g. 6553600 becomes 100. The
				// int cast then drops any fraction.
				int centreY = (int)(oneNode.getCentreY() / 65536d);
				
				/* update bounds */
				if (centreX > maximumX)
					maximumX = centreX;
				if (centreX < minimumX)
					minimumX = centreX;
				
				if (centreY > maximumY)
					maximumY = centreY;
				if (centreY < minimumY)
					minimumY = centreY;
			}
			
			/* take the bounds and create an integer rectangle for the overall track, used in scaling */
			trackWidth = maximumX - minimumX;
			trackHeight = maximumY - minimumY;
		}
		
		
		/* calculate a scaling factor (ratio of track dimensions to canvas bounds, basically) */
		double scaleFactor = 1.0;
		// Before layout getSize() is 0x0, which gives a negative scale factor until a later paint
		// rebuilds the polygon at a real size.
		Dimension targetSize = getSize();
		// Scales each extent against the canvas side it is drawn along, less 30 pixels of padding at
		// each end: X runs down the canvas and Y across it (see the polygon below). The larger of
		// the two factors is kept, so both extents fit. For example, trackWidth 1000 on a 560 pixel
		// high canvas gives a factor of 2.0 (if the width needs no more), so x = 800 is drawn 400
		// pixels below the top padding.
		scaleFactor = Math.max(trackWidth / (targetSize.getHeight() - 60), trackHeight / (targetSize.getWidth() - 60));
		
		
		/* create track x & y nodes so we can produce a polygon to draw, scaling to fit track map size boundaries */
		int[] trackCentreXCoords = new int[allNodes.length];
		int[] trackCentreYCoords = new int[allNodes.length];
		
		for (OneNode oneNode : allNodes)
		{
			// Node indexes are used directly as array slots, so they must run from 0 to length-1
			// with no gaps. Otherwise the store throws ArrayIndexOutOfBoundsException or leaves a
			// slot at 0.
			int nodeIndex = oneNode.getNodeIndex();
			/* get the x node and y node scaled to suit screen,
			 * the z node is irrelevant here, 
			 * and it's irrelevant if in cm per pixel or whatever */
			int centreX = (int)(oneNode.getCentreX() / 65536d);
			int centreY = (int)(oneNode.getCentreY() / 65536d);

			/* scale coordinates given the scaling factor, which is designed 
			 * to fit the track map into the number of pixels available for drawing */
			int xPoint = (int)(centreX / scaleFactor);
			int yPoint = (int)(centreY / scaleFactor);
			
			/* store this node */
			trackCentreXCoords[nodeIndex] = xPoint;
			trackCentreYCoords[nodeIndex] = yPoint;
		}
		
		
		/* reset the polygon object with the new coordinates */
		trackCentrePolygon = new Polygon(trackCentreYCoords, trackCentreXCoords, allNodes.length);
		// The polygon takes the Y array as its x points and the X array as its y points. Player
		// ovals read from the same polygon, so they stay on the drawn line. The translate that
		// follows puts the polygon's top-left bound at (30,30).
		Rectangle polyBounds = trackCentrePolygon.getBounds();
		
		/* move the polygon so that the x,y offset is 30 
		 * - this makes it the case that the polygon is positioned just on the canvas 
		 * - like padding of 30 excluding track width/height */
		trackCentrePolygon.translate(-polyBounds.x + 30, -polyBounds.y + 30);
		
		/* keep track of the current view port size */
		lastSize = targetSize;
	}
	
	
	/**
	 * preferredSize is set by TrackMap's timer. Whenever it differs from the size the polygon was
	 * last built for, the polygon is rebuilt before drawing.
	 */
	public synchronized void paintComponent(Graphics g)
	{
		/* clear the last frame's ovals and names */
		super.paintComponent(g);
		
		/* determine current control size */
		Dimension currentSize = getPreferredSize() != null ? getPreferredSize() : getSize();
		
		/* check whether the last size saved is different to the current view port size */
		if (lastSize == null ||
			currentSize.height != lastSize.height || 
			currentSize.width != lastSize.width)
		{
			/* view port size has changed, so do the polygon maths again */
			createTrackPolygon();
		}
		
		
		/* fill in track details */
		if (trackCentrePolygon != null)
		{
			/* draw the centre of the track in black */
			g.setColor(Color.black);
			g.drawPolygon(trackCentrePolygon);
		}
		
		
		/* clear these before adding to it */
		playersDrawnOnMap.clear();
		
		/* draw player nodes */
		for (PlayerInfo player : playerPositions.keySet())
		{
			// Only cars with lap > 0 are drawn. getNode() indexes the polygon points, so it must
			// be below the node count.
			byte playerID = player.getPlayerID();
			
			/* find their position */
			MiniCompCar compCar = playerPositions.get(player);
			if (compCar != null && compCar.getLap() > 0
				&& trackCentrePolygon != null)
			{
				/* determine where to draw this player */
				int xCoord = trackCentrePolygon.xpoints[compCar.getNode()];
				// The stored point is the oval's top-left corner after the 5 pixel shift, not the
				// node itself. The click test in handleMouseClickOnMap compares against this
				// corner.
				int yCoord = trackCentrePolygon.ypoints[compCar.getNode()];
				
				/* adjust coordinates to account for the position containing the origin of the drawn oval -
				 * we want to actually draw it in the centre of the point where the car is */
				if (xCoord < 0) /* negative x coordinate */
					xCoord += 5; /* move that way for pixel offset, otherwise we're putting coordinates off the map */
				else
					xCoord -= 5; /* positive x coordinate, but we need to pull it back 5 coordindates so it's centred */
				
				if (yCoord < 0) /* negative y coordinate */
					yCoord += 5; /* move that way for pixel offset, otherwise we're putting coordinates off the map */
				else
					yCoord -= 5; /* positive y coordinate, but we need to pull it back 5 coordindates so it's centred */
				
				/* keep track of this location (so that it may be clicked and then the correct player found) */
				playersDrawnOnMap.put(playerID, new Point(xCoord,yCoord));
				
				/* draw the player */
				if (compCar.getLap() == 1) /* they're on their first lap */
					g.setColor(Color.blue);
				else
					g.setColor(Color.black);
				
				/* draw the oval */
				g.drawOval(xCoord, yCoord, ovalDiameter, ovalDiameter);

				/* draw this player's name */
				g.drawString(Helper.getPlainPlayerName(player.getPlayerName()), xCoord, yCoord);
			}
		}
		
		/* reset the line colour back to red
		 * */
		g.setColor(Color.red);
	}
	
	
	/**
	 * Returns only the field, so this is null until setPreferredSize is called. paintComponent
	 * then falls back to getSize(). The scroll pane's layout also reads this value.
	 */
	public Dimension getPreferredSize()
    {
         return preferredSize;
    }
    

	public void setPreferredSize(Dimension preferredSize)
    {
         this.preferredSize = preferredSize;
    }
    
	
	/**
	 * Updates player positions on the track map
	 * @param newPlayerPositions
	 */
	public void updatePlayerPositions(HashMap<PlayerInfo,MiniCompCar> newPlayerPositions)
	{
		/* update players in the map that have changed position */
		for (PlayerInfo player : newPlayerPositions.keySet())
		{
			/* retrieve this player's latest position */
			MiniCompCar thisMiniCompCar = newPlayerPositions.get(player);
			
			/* check they're not pit'ed or completed their lap or something */
			if (thisMiniCompCar.getLap() == 0)
			{
				/* they're in the pits or something, so take them off the track map */
				playerPositions.remove(player);
			}
			else
			{
				/* otherwise add them or update their position in there */
				playerPositions.put(player, newPlayerPositions.get(player));
			}
		}
	}
	
	
	/**
	 * Removes a player from the track map
	 * @param playerID
	 */
	public void removePlayerFromTrackMap(byte playerID)
	{
		// The map is keyed by PlayerInfo, so the player is found by ID. If several entries share
		// the ID, only the last one found is removed.
		PlayerInfo playerToRemove = null;
		/* try and work out which player this is */
		for (PlayerInfo player : playerPositions.keySet())
		{
			if (player.getPlayerID() == playerID)
				playerToRemove = player;
		}
		
		if (playerToRemove != null)
			playerPositions.remove(playerToRemove);
	}
	
	
	/**
	 * Handles a mouse click on the map
	 * @param e
	 */
	private void handleMouseClickOnMap(MouseEvent e)
	{
			/* work out where they clicked */
			Point clickPoint = e.getPoint();
			
			/* work out where that is in terms of player coordinates drawn
			 * (i.e. which player does this equate to) */
			
			int closestX = Integer.MAX_VALUE;
			int closestY = Integer.MAX_VALUE;
			// The value 127 marks "no player found". A player whose ID is 127 therefore never
			// triggers the listener.
			byte closestPlayerID = 127;
			
			/* iterate through all drawn players, identifying which one has the closest
			 * x coordinates and y coordinates */
			for (Byte playerID : playersDrawnOnMap.keySet())
			{
				/* retrieve drawn point */
				Point playerPoint = playersDrawnOnMap.get(playerID);
				
				/* calculate difference between the two points */
				int diffX = Math.abs(clickPoint.x - playerPoint.x);
				int diffY = Math.abs(clickPoint.y - playerPoint.y);
				
				// A candidate replaces the current best only if it is strictly closer to the
				// click in a straight line.
				if (Math.hypot(diffX, diffY) < Math.hypot(closestX, closestY))
				{
					closestX = diffX;
					closestY = diffY;
					closestPlayerID = playerID;
				}
			}
			
			/* make sure a player was actually detected, and that the mouse click
			 * was within twice the oval diameter of where this player was drawn on the map
			 */
			if (closestPlayerID != 127 &&
				closestX < ovalDiameter * 2 &&
				closestY < ovalDiameter * 2)
			{
				/* a player was detected that the user clicked on, so display player cars dialog */
				listener.actionPerformed(new ActionEvent(this,
								   closestPlayerID,
								   VeltaVexGUI.VIEW_PLAYER_COMMAND, Integer.MIN_VALUE));
			}
	}
	
	private void print(String msg)
	{
		VeltaVexStart.print(getClass().getSimpleName() + " - " + msg);
	}
}
