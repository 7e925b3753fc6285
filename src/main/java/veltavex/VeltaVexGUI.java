/*
 * Builds and runs the main Swing window for a timing model: a name-sorted list of current players,
 * an optional track map to the right of a horizontal split, an optional message panel below it,
 * and the session's fastest lap and best splits along the bottom. The constructor registers this
 * frame as a TimingModelListener, so the model's callbacks drive all later updates. A session
 * start clears the old state and may load a new track map; player events update or rebuild the
 * rows; lap, split and result events update labels and messages. Display rows are cached by player
 * ID so that updateDisplay can reuse them. Action events from a PlayerDisplayRow or TrackCanvas
 * are passed on to the listener given to the constructor.
 */
package veltavex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

import veltavex.models.TimingModel;
import veltavex.models.TrackModel;
import veltavex.structures.Helper;
import veltavex.structures.Lap;
import veltavex.structures.MiniCompCar;
import veltavex.structures.PlayerDisplayRow;
import veltavex.structures.PlayerDisplayRow.DriverStatus;
import veltavex.structures.PlayerInfo;
import veltavex.structures.QualiTickerMessagePanel;
import veltavex.structures.QualiTickerPrefs;
import veltavex.structures.TimingModelListener;
import veltavex.structures.TrackCanvas;
import veltavex.structures.TrackData;
import veltavex.structures.TrackMap;

import net.sf.jinsim.response.RaceStartResponse;
import net.sf.jinsim.response.ResultResponse;
import net.sf.jinsim.response.SplitTimeResponse;

public class VeltaVexGUI extends JFrame implements TimingModelListener, ActionListener {

	private static final long serialVersionUID = 7937271955242460031L;

	
	/**
	 * Pixel widths given to the three header labels through Helper in setupGUI.
	 */
	public final static int NAME_LABEL_WIDTH = 140, IN_SESSION_LABEL_WIDTH = 70, ON_HOTLAP_LABEL_WIDTH = 70;
	public final static String VIEW_PLAYER_COMMAND = "ViewPlayer";
	
	/**
	 * Light grey used behind the player list, the frame and the bottom information box.
	 */
	public static final Color BACKGROUND_COLOUR = new Color(200, 200, 200);
	
	
	private final TimingModel timingModel;

	private Box mainBox, playersBox;
	private JSplitPane horizontalSplitPane;
	private TrackMap trackMap;
	
	private ActionListener listener;
	
	private JLabel nameLabel, inSessionLabel, onHotlapLabel, fastestOverallLapField;
	/**
	 * One label per split: split number n is shown in index n-1, so splits 1 to 4 map to indices 0
	 * to 3.
	 */
	private JLabel bestSplitLabels[] = new JLabel[4];
	
	/**
	 * Rows cached by player ID, with room for 40 before resizing. Entries are dropped when a
	 * player leaves or pits, and the whole map is cleared at a new session start.
	 */
	private HashMap<Byte, PlayerDisplayRow> displayRows = new HashMap<Byte, PlayerDisplayRow>(40);
	
	private QualiTickerMessagePanel messagePanel;


	/**
	 * Registers this frame with the timing model, then builds and shows the window. The given
	 * listener receives the forwarded row and track canvas actions.
	 */
	public VeltaVexGUI(final TimingModel timingModel, ActionListener listener) {
		super();

		this.timingModel = timingModel;
		this.timingModel.addTimingModelListener(this);
		
		this.listener = listener;

		setupGUI();
	}

	
	private void setupGUI() {

		// Closing this window ends the whole JVM, not just the frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle(QualiTickerPrefs.getApplicationName() +  " " +QualiTickerPrefs.getVersion());
		setLayout(new BorderLayout());
		
		
		Box headerLabelBox = Box.createHorizontalBox();
		nameLabel = new JLabel("Name");
		inSessionLabel = new JLabel("In Session");
		onHotlapLabel = new JLabel("On Hotlap");
		Helper.setPrefSizeSizeAndMaxSizeOnComponent(nameLabel, NAME_LABEL_WIDTH);
		Helper.setPrefSizeSizeAndMaxSizeOnComponent(inSessionLabel, IN_SESSION_LABEL_WIDTH);
		Helper.setPrefSizeSizeAndMaxSizeOnComponent(onHotlapLabel, ON_HOTLAP_LABEL_WIDTH);
		nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
		inSessionLabel.setHorizontalAlignment(SwingConstants.CENTER);
		onHotlapLabel.setHorizontalAlignment(SwingConstants.CENTER);
		headerLabelBox.add(Box.createHorizontalStrut(5));
		headerLabelBox.add(nameLabel);
		headerLabelBox.add(Box.createHorizontalStrut(5));
		headerLabelBox.add(inSessionLabel);
		headerLabelBox.add(Box.createHorizontalStrut(5));
		headerLabelBox.add(onHotlapLabel);
		headerLabelBox.add(Box.createHorizontalStrut(5));
		headerLabelBox.add(Box.createHorizontalGlue());
		
		
		playersBox = Box.createVerticalBox();

		mainBox = Box.createVerticalBox();
		mainBox.add(headerLabelBox);
		mainBox.add(Box.createVerticalStrut(2));
		mainBox.add(playersBox);
		mainBox.add(Box.createVerticalGlue());
		mainBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		JScrollPane mainBoxScrollPane = new JScrollPane();
		mainBoxScrollPane.getViewport().add(mainBox);
		
		horizontalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		horizontalSplitPane.setLeftComponent(mainBoxScrollPane);
		// Starts the divider at the player list's preferred width; with divider size 0 below, the
		// split is invisible until a track map is added.
		horizontalSplitPane.setDividerLocation(mainBox.getPreferredSize().width);
		// Only divider moves are passed on, so dragging the divider resizes the track map.
		horizontalSplitPane.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
            	if (evt.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY)){
            		splitPaneDividerLocationChanged(evt);
            	}
            }
        });
		horizontalSplitPane.setResizeWeight(0.0);
		horizontalSplitPane.setDividerSize(0); //only display the divider when a track map is added
		
		Box fastestLapBox = Box.createHorizontalBox();
		JLabel fastestOverallLapLabel = new JLabel("Fastest Lap In Session: ");
		fastestOverallLapField = new JLabel("No Laps Completed");
		fastestLapBox.add(fastestOverallLapLabel);
		fastestLapBox.add(Box.createHorizontalStrut(5));
		fastestLapBox.add(fastestOverallLapField);
		fastestLapBox.add(Box.createHorizontalGlue());
		
		Box fastestSplitsBox = Box.createHorizontalBox();
		JLabel bestSplitsLabel = new JLabel("Best Splits:");
		fastestSplitsBox.add(bestSplitsLabel);
		fastestSplitsBox.add(Box.createHorizontalStrut(5));
		// Every split label but the last is followed by a 5 pixel gap; the last is followed by
		// glue, which keeps the labels packed to the left.
		for (int i = 0; i < bestSplitLabels.length; i++){
			bestSplitLabels[i] = new JLabel();
			if (i < bestSplitLabels.length -1 ){
				fastestSplitsBox.add(bestSplitLabels[i]);
				fastestSplitsBox.add(Box.createHorizontalStrut(5));
			} else {
				fastestSplitsBox.add(bestSplitLabels[i]);
				fastestSplitsBox.add(Box.createHorizontalGlue());
			}
		}
		
		// The message panel sits under the player list and map in a vertical split. Resize weight
		// 1.0 gives all extra height to the top part. The window is 100 pixels taller with the
		// panel and 200 wider with a track map, e.g. both enabled gives 1000 by 900.
		if (QualiTickerPrefs.getDisplayMessagePanel()){
			messagePanel = new QualiTickerMessagePanel();
			JSplitPane verticalSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			verticalSplitPane.setTopComponent(horizontalSplitPane);
			verticalSplitPane.setBottomComponent(messagePanel);
			verticalSplitPane.setResizeWeight(1.0);
			verticalSplitPane.setDividerSize(6);
			add(verticalSplitPane, BorderLayout.CENTER);
			if (QualiTickerPrefs.getDrawTrackMap()){
				setSize(1000, 900);
			} else {
				setSize(800, 900);
			}
		} else {
			add(horizontalSplitPane, BorderLayout.CENTER);
			if (QualiTickerPrefs.getDrawTrackMap()){
				setSize(1000, 800);
			} else {
				setSize(800, 800);
			}
		}
		
		Box fastestInformationBox = Box.createVerticalBox();
		fastestInformationBox.add(fastestLapBox);
		fastestInformationBox.add(fastestSplitsBox);
		fastestInformationBox.add(Box.createVerticalGlue());
		add(fastestInformationBox, BorderLayout.SOUTH);
		

		Dimension screenResolution = Toolkit.getDefaultToolkit().getScreenSize();
		//centre the window on the screen.
		int frameXCo = (int) ((screenResolution.getWidth()/2.0) - (this.getSize().getWidth()/2.0));
		int frameYCo = (int) ((screenResolution.getHeight()/2.0) - (this.getSize().getHeight()/2.0));
		this.setLocation(frameXCo, frameYCo);


		
		mainBox.setOpaque(true);
		mainBox.setBackground(BACKGROUND_COLOUR);
		setBackground(BACKGROUND_COLOUR);
		horizontalSplitPane.setOpaque(true);
		horizontalSplitPane.setBackground(Color.white);
		fastestInformationBox.setOpaque(true);
		fastestInformationBox.setBackground(BACKGROUND_COLOUR);
		
		
		// Caps the header's height at its minimum so the vertical box cannot stretch it when extra
		// space is shared out.
		headerLabelBox.setMaximumSize(new Dimension(headerLabelBox.getMaximumSize().width, headerLabelBox.getMinimumSize().height));
		
		// Shown only once every component is added and sized.
		this.setVisible(true);
	}
	

	
	
	/**
	 * Rebuilds the player list from scratch on each call: it empties playersBox, sorts the model's
	 * current players by plain name, and adds one row plus a 2 pixel gap per player. A cached row
	 * is reused with its driver status refreshed; otherwise a new row is created and cached.
	 * Synchronized on the frame so two rebuilds cannot interleave their adds.
	 */
	private synchronized void updateDisplay(){

		playersBox.removeAll();
		
		Collection<PlayerInfo> currentPlayersCollection = timingModel.getAllCurrentPlayers();
		PlayerInfo[] currentPlayersArray = currentPlayersCollection.toArray(new PlayerInfo[currentPlayersCollection.size()]);
		//sort players by name.
		Arrays.sort(currentPlayersArray, new Comparator<PlayerInfo>(){
			@Override
			public int compare(PlayerInfo o1, PlayerInfo o2) {
				// A null name compares as the empty string, so such players sort before all named
				// ones.
				String o1Name = o1.getPlayerName() != null ? Helper.getPlainPlayerName(o1.getPlayerName()) : "";
				String o2Name = o2.getPlayerName() != null ? Helper.getPlainPlayerName(o2.getPlayerName()) : "";
				return o1Name.compareTo(o2Name);
			}
		});
		
		
		for (PlayerInfo player : currentPlayersArray){
			byte playerID = player.getPlayerID();
			DriverStatus driverStatus = timingModel.getDriverStatus(playerID);
			if (displayRows.containsKey(playerID)){
				PlayerDisplayRow displayRow = displayRows.get(playerID);
				displayRow.setDriverStatus(driverStatus);
				playersBox.add(displayRow);
				playersBox.add(Box.createVerticalStrut(2));
			} else {
				PlayerDisplayRow displayRow = new PlayerDisplayRow(player, this, driverStatus); 
				playersBox.add(displayRow);
				playersBox.add(Box.createVerticalStrut(2));
				displayRows.put(playerID, displayRow);
			}
		}
		playersBox.add(Box.createVerticalGlue());
		// Revalidate is needed after removeAll and add so the box lays out its new children;
		// repaint then redraws them.
		playersBox.revalidate();
		playersBox.repaint();
		
	}
	
	/**
	 * Divider moves before any track map exists are ignored.
	 */
	private void splitPaneDividerLocationChanged(PropertyChangeEvent evt) {
		if (trackMap != null){
			trackMap.updateTrackSizeBasedOnSplitPaneLocation();
			requestRepaint();
		}
	}
	
	
	
	
	/**
	 * Repaints the whole frame, not just the track map.
	 */
	private void requestRepaint(){
		repaint();
	}
	

	/**
	 * Prefixes the class's simple name, e.g. "VeltaVexGUI - msg", and hands the text to
	 * VeltaVexStart.print.
	 */
	private void print(String msg){
		VeltaVexStart.print(this.getClass().getSimpleName() + " - " + msg);
	}


	/**
	 * Clears all state left from the last session, then, if track maps are enabled, looks up the
	 * data for the new track. If data is found, a new map is placed right of the divider and the
	 * divider is shown at 5 pixels. Otherwise the old map is removed and the divider narrowed to
	 * 1.
	 */
	public void raceStartResponseReceived(RaceStartResponse raceStartResponse) {
		
		removeStateFromPreviousSession();
		
		if (QualiTickerPrefs.getDrawTrackMap()){
			
			TrackData trackData = TrackModel.getDataForOneTrack(raceStartResponse.getTrack());
			
			if (trackData != null){
				
				trackMap = new TrackMap(trackData, this);
				horizontalSplitPane.setRightComponent(trackMap);
				
				//only display the divider when a track map is added
				horizontalSplitPane.setDividerSize(5);
				//use the display rows' preferred width when it is known.
				Dimension displayRowPreferredSize = PlayerDisplayRow.preferredSizeForAllDisplayRows;
				// The shared row width is null until rows have set it, in which case 510 is used;
				// either way 20 pixels are added, e.g. a row width of 490 puts the divider at 510.
				if (displayRowPreferredSize != null){
					horizontalSplitPane.setDividerLocation(displayRowPreferredSize.width + 20);
				} else {
					horizontalSplitPane.setDividerLocation(510 + 20);
				}
				trackMap.updateTrackSizeBasedOnSplitPaneLocation();
				repaint();
			} else {
				// There is no data for this track, so the last track's map is removed and the divider
				// shrinks to 1.
				trackMap = null;
				horizontalSplitPane.setRightComponent(null);
				//track map panel not displayed as there's no data about the track
				horizontalSplitPane.setDividerSize(1);
			}
			
		}
		
	}

	

	/**
	 * Blanks the fastest lap and split labels, empties the list and row cache, drops the track map
	 * reference and clears the message panel if there is one.
	 */
	private void removeStateFromPreviousSession(){
		
		
		fastestOverallLapField.setText("No Laps Completed");
		playersBox.removeAll();
		displayRows.clear();
		trackMap = null;
		if (messagePanel != null){
			messagePanel.clearMessagePanel();
		}
		for (JLabel bestSplitLabel : bestSplitLabels){
			bestSplitLabel.setText("");
		}
		// Repopulates the list from the model's current players; with the cache emptied, every row
		// is built fresh.
		updateDisplay();
		
	}

	
	/**
	 * Builds text such as "Name - T (Split 1: S1, Split 2: S2) ": the name part is left out when
	 * the lap has no player, and the bracket part when it has no splits. A null lap or null lap
	 * time blanks the field.
	 */
	private void updateFastestLapInformation(Lap fastestLap){
		
		 if (fastestLap != null && fastestLap.getLaptime() != null){
			 StringBuilder fastestLapString = new StringBuilder();
			 if (fastestLap.getPlayer() != null){
				 fastestLapString.append(Helper.getPlainPlayerName(fastestLap.getPlayer().getPlayerName()) + " - ");
			 }
			 fastestLapString.append(Helper.getTimeString(fastestLap.getLaptime()));
			 Collection<SplitTimeResponse> splits = fastestLap.getAllSplits();
			 if (splits != null && splits.size() > 0){
				SplitTimeResponse[] splitsArray = splits.toArray(new SplitTimeResponse[splits.size()]);
				fastestLapString.append(" (");
				for (int i=0; i < splitsArray.length; i++){
					// Adds a comma after each split except the last.
					if (i < splits.size()-1){
						fastestLapString.append("Split " + splitsArray[i].getSplit() + ": " + Helper.getTimeString(splitsArray[i].getTime()) + ", ");
					} else {
						fastestLapString.append("Split " + splitsArray[i].getSplit() + ": " + Helper.getTimeString(splitsArray[i].getTime()));
					}
				}
				fastestLapString.append(") ");
			 }
			 fastestOverallLapField.setText(fastestLapString.toString());
		 } else {
			 fastestOverallLapField.setText("");
		 }
 
	}
	
	
	/**
	 * No-op when no track map is loaded.
	 */
	private void removePlayerFromTrackMap(byte playerID){
		if (trackMap != null){
			trackMap.removePlayerFromTrackMap(playerID);
		}
	}
	
	
	
	/**
	 * Actions whose source is a row or the track canvas are forwarded unchanged to the
	 * constructor's listener; any other source is only logged.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		
		if (e.getSource() instanceof PlayerDisplayRow){
			
			listener.actionPerformed(e);

		} else if (e.getSource() instanceof TrackCanvas){
			
			listener.actionPerformed(e);
			
		} else {
			print("actionPerformed - unrecognised source class: " + e.getSource().getClass().getSimpleName());
		}

	}

	
	
	
	/**
	 * With at least one cached row, the width comes from one row (whichever the HashMap returns
	 * first) and the height from the main box. With no rows, the main box's minimum is used with
	 * 20 pixels of width and 10 of height added.
	 */
	public Dimension getMinimumSize() {
		
		if (displayRows != null && displayRows.size() > 0){
			//if there is at least one display row, combine its minimum width with the
			//main box's minimum height.
			Iterator<PlayerDisplayRow> iterator = displayRows.values().iterator();
			
			if (iterator.hasNext()){

				PlayerDisplayRow displayRow = iterator.next();
				
				Dimension displayRowMinSize = displayRow.getMinimumSize();
				Dimension mainBoxMinSize = mainBox.getMinimumSize();

				return new Dimension(displayRowMinSize.width, mainBoxMinSize.height);

			} else {
				
				return null;
				
			}
			
		} else {
			
			Dimension mainBoxMinSize = mainBox.getMinimumSize();
			return new Dimension(mainBoxMinSize.width + 20, mainBoxMinSize.height + 10);
			
		}
		
	}
	



	

	/**
	 * A known player only gets a status refresh and keeps their place in the list. An unknown
	 * player triggers a full rebuild, which creates and sorts in their row.
	 */
	@Override
	public void playerJoinedSession(byte playerIDJoining) {
		if (displayRows.containsKey(playerIDJoining)){
			DriverStatus status = timingModel.getDriverStatus(playerIDJoining);
			displayRows.get(playerIDJoining).setDriverStatus(status);
		} else {
			updateDisplay();
		}
		
	}

	/**
	 * Drops the cached row and map marker, then rebuilds so the player disappears from the list.
	 */
	@Override
	public void playerLeftSession(byte playerIDLeaving) {
		if (displayRows.containsKey(playerIDLeaving)){
			displayRows.remove(playerIDLeaving);
		}
		removePlayerFromTrackMap(playerIDLeaving);
		updateDisplay();
	}

	/**
	 * Handled like a player leaving: the pitting player's row and map marker are removed.
	 */
	@Override
	public void playerPitted(byte playerIDPitting) {
		if (displayRows.containsKey(playerIDPitting)){
			displayRows.remove(playerIDPitting);
		}
		removePlayerFromTrackMap(playerIDPitting);
		updateDisplay();
	}

	/**
	 * Same pattern as a join: refresh the status of a cached row, or rebuild when there is no row
	 * yet.
	 */
	@Override
	public void playerStartedHotlap(byte playerIDStartedHotlap) {

		if (displayRows.containsKey(playerIDStartedHotlap)){
			DriverStatus status = timingModel.getDriverStatus(playerIDStartedHotlap);
			displayRows.get(playerIDStartedHotlap).setDriverStatus(status);
		} else {
			updateDisplay();
		}
		
	}
	
	@Override
	public void fastestLapUpdated(Lap fastestLap) {
		
		updateFastestLapInformation(fastestLap);
		
	}
	

	/**
	 * Position updates are discarded while no track map is loaded.
	 */
	@Override
	public void updatePlayerPositionNodes(HashMap<PlayerInfo, MiniCompCar> playerPositions) {
		if (trackMap != null){
			trackMap.updatePlayerPositionNodes(playerPositions);
		}
	}

	/**
	 * Results with position -1 are not reported. The 0-based position is passed on plus one, e.g.
	 * position 0 is passed as 1.
	 */
	@Override
	public void resultReceived(ResultResponse result) {

		 if (QualiTickerPrefs.getDisplayMessagePanel() && messagePanel != null){
			 
			 if (result.getResultPosition() != -1){
				 messagePanel.addMessage( "Laptime: " + Helper.getPlainPlayerName(result.getNickname())
						 		+ " - " + Helper.getTimeString(result.getBestLapTime()) + " ("
						 		+ Helper.getPositionStringForInt(result.getResultPosition()+1)
						 		+ " position)");
			 }
			 
		 }

	}

	
	/**
	 * The split number picks the label, e.g. split 2 updates bestSplitLabels[1]. The label text
	 * names the player in brackets after the time.
	 */
	@Override
	public void bestSplitUpdated(PlayerInfo player, SplitTimeResponse split) {
		bestSplitLabels[split.getSplit()-1].setText("Split " + split.getSplit() + ": " + Helper.getTimeString(split)
				+ " (" + Helper.getPlainPlayerName(player.getPlayerName()) + ")");
		
		if (QualiTickerPrefs.getDisplayMessagePanel() && messagePanel != null){
			if (player == null || split == null){
				return;
			}
			messagePanel.addMessage("Best Split " + split.getSplit()+ ": " + Helper.getPlainPlayerName(player.getPlayerName() + " - " + Helper.getTimeString(split)));
		}
	}

	

}
