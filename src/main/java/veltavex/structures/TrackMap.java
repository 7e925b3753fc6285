package veltavex.structures;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

import veltavex.VeltaVexGUI;
import veltavex.VeltaVexStart;

/**
 * Panel holding the track canvas in a scroll pane, with a label below showing the track name,
 * short name and length.
 */
public class TrackMap extends JPanel
{
	private static final long serialVersionUID = -7630282012006986213L;
	
	private TrackCanvas trackCanvas;
	private JScrollPane trackScrollPane;
	
	private Timer updateMapTimer;
	
	
	public TrackMap(TrackData trackData, ActionListener listener)
	{
		trackCanvas = new TrackCanvas(trackData, listener);
		
		/* setup timer to repaint the lap position details */
		updateMapTimer = new Timer(QualiTickerPrefs.getUpdateTrackMapDelay(),
							   new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				requestRepaint();
			}
		});
		
		updateMapTimer.start();
		
		/* track details */
		StringBuilder trackDetailsString = new StringBuilder();
		trackDetailsString.append(" " + trackData.getTrack().getName() + " (" + trackData.getTrack().getShortname() + ")");
		// Computing the length here means the nodes must already be added. For example, 3000 m is
		// shown as 1.864 miles (3.000 km).
		Double trackLengthMetres = trackData.getTrackLength();
		
		if (trackLengthMetres != null)
		{
			BigDecimal trackLengthKilometresBD = new BigDecimal(trackLengthMetres / 1000d);
			trackLengthKilometresBD = Helper.roundBigDecimal(trackLengthKilometresBD, 3);
			BigDecimal trackLengthMilesBD = new BigDecimal(trackLengthMetres / 1609.33);
			trackLengthMilesBD = Helper.roundBigDecimal(trackLengthMilesBD, 3);
			trackDetailsString.append(" - " + trackLengthMilesBD.toPlainString() + " miles (" + trackLengthKilometresBD.toPlainString() + " km)");
		}

		JLabel trackDetailsLabel = new JLabel(trackDetailsString.toString());
		trackDetailsLabel.setOpaque(true);
		trackDetailsLabel.setBackground(VeltaVexGUI.BACKGROUND_COLOUR);
		
		setLayout(new BorderLayout());
		trackScrollPane = new JScrollPane();
		trackScrollPane.getViewport().add(trackCanvas);
		trackScrollPane.setOpaque(true);
		trackScrollPane.setBackground(Color.white);
		add(trackScrollPane, BorderLayout.CENTER);
		add(trackDetailsLabel, BorderLayout.SOUTH);
	}
	
	
	/**
	 * Resizes the track canvas to the visible area of the scroll pane and repaints the map
	 */
	private void requestRepaint()
	{
		if (trackScrollPane != null &&
			trackCanvas != null)
		{
			// The canvas's preferred size follows the viewport's visible area, so the map
			// always fits the view without scrolling.
			Rectangle visibleTrackRect = trackScrollPane.getViewport().getVisibleRect();
			trackCanvas.setPreferredSize(new Dimension(visibleTrackRect.width, visibleTrackRect.height));
		}
		
		repaint();
	}
	
	
	/**
	 * Notifies track map of latest player positions
	 * @param playerPositions
	 */
	public void updatePlayerPositionNodes(HashMap<PlayerInfo,MiniCompCar> playerPositions)
	{
		trackCanvas.updatePlayerPositions(playerPositions);
	}
	
	
	/**
	 * Updates the track size after a split pane location change
	 */
	public void updateTrackSizeBasedOnSplitPaneLocation()
	{
		if (trackScrollPane != null)
		{
			// A viewport width of 0 before layout is skipped, since a 0 size gives the canvas a
			// negative scale factor.
			if (trackScrollPane.getViewport() != null && 
				trackScrollPane.getViewport().getWidth() > 0)
				trackCanvas.setPreferredSize(new Dimension(trackScrollPane.getViewport().getWidth(), trackScrollPane.getViewport().getHeight()));
			
			requestRepaint();
		}
	}
	
	
	/**
	 * Removes a player from view on the track map
	 * @param playerID
	 */
	public void removePlayerFromTrackMap(byte playerID)
	{
		trackCanvas.removePlayerFromTrackMap(playerID);
	}
	
	
	private void print(String msg)
	{
		VeltaVexStart.print(getClass().getSimpleName() + " - " + msg);
	}
}
