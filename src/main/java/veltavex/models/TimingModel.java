package veltavex.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import veltavex.VeltaVexStart;
import veltavex.structures.ConnectionInfo;
import veltavex.structures.Helper;
import veltavex.structures.LFSDisplayMessage;
import veltavex.structures.Lap;
import veltavex.structures.MiniCompCar;
import veltavex.structures.MiniCompCarAndTime;
import veltavex.structures.PlayerDisplayRow;
import veltavex.structures.PlayerInfo;
import veltavex.structures.QualiTickerPrefs;
import veltavex.structures.QualifyingSessionInformation;
import veltavex.structures.TimingModelListener;
import veltavex.structures.TrackData;

import net.sf.jinsim.Track;
import net.sf.jinsim.response.ConnectionLeaveResponse;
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
import net.sf.jinsim.types.CompCar;

/**
 * This class maintains the current model of the timing for a qualifying session
 * on LFS. This maintains all times completed for each driver on hotlap
 * since the last RACE_START packet receieved.
 */
public class TimingModel implements TimingModelListener {

	// active connections, key = connectionID
	private Map<Byte, ConnectionInfo> currentConnections = new HashMap<Byte, ConnectionInfo>(50);
	
	// active players, key = playerID - changes as different players join/leave server
	// mapping of playerID -> PlayerInfo
	private Map<Byte, PlayerInfo> currentPlayers = new HashMap<Byte, PlayerInfo>(50);
	
	// all laps set by each player, keyed by PlayerInfo
	private Map<PlayerInfo, ArrayList<Lap>> allLaps = new HashMap<PlayerInfo, ArrayList<Lap>>(50);
	
	// the fastest lap (or null if none completed)
	private Lap fastestLap = null;
	
	// holds all information about the state/settings/start time etc. of the qualifying session
	private QualifyingSessionInformation sessionInformation = new QualifyingSessionInformation();
	
	// list of any objects listening to changes in the timing model (only supports listeners registering for ALL changes in the model)
	private ArrayList<TimingModelListener> listeners = new ArrayList<TimingModelListener>(2);
	
	// set of playerIDs who are actually driving their car on the track
	private HashSet<Byte> playersOnHotlap = new HashSet<Byte>(50);
	
	// set of playerIDs who are in the current session (added on a new player, a multiCarInfo packet, a laptime or a split time)
	private HashSet<Byte> playersInSession = new HashSet<Byte>(50);
	
	// cache of the fastest lap for each player, excluding any "probable" duplicates - i.e. if a player joins as player 1 and then later on the session they leave, rejoin as player 5 some time later and set fast laps, two fast laps would show up in timing display - to stop this happening, playerName
	// is used as unique identifier, and duplicates removed
	private Lap[] fastestLapForEachDriverDuplicatesRemoved = null;
	
	// cache of the best splits for the session, index i is split i+1
	private SplitTimeResponse[] bestSplits = new SplitTimeResponse[4];

	
	/**
	 * adds the given ConnectionResponse object to the model
	 */
	public void addConnection(NewConnectionResponse connection) {
		
		// only save packets if the current session is a qualifying session
		if (!isQualifyingSession()) {
			return;
		}
				
		// add info to current connections
		currentConnections.put(connection.getConnectionId(), new ConnectionInfo(connection));
		
	}
	
	/**
	 * adds the given PlayerResponse object to the model
	 */
	public void addPlayer(NewPlayerResponse player) {
		
		// only save packets if the current session is a qualifying session
		if (!isQualifyingSession()) {
			return;
		}
		
		byte playerID = player.getPlayerId();
		
		// add player
		currentPlayers.put(playerID, new PlayerInfo(player));
		
		// add them to players in session
		addPlayerToPlayersInSession(playerID);
		
		// tell listeners the player has joined
		playerJoinedSession(playerID);
		
	}
	
	/**
	 * removes the connection from the current mapping of connections
	 */
	public void removeConnection(ConnectionLeaveResponse connectionLeave) {
		
		if (currentConnections.containsKey(connectionLeave.getConnectionId())) {
			currentConnections.remove(connectionLeave.getConnectionId());
		}
		else {
			print("removeConnection - Could not find connectionID " + connectionLeave.getConnectionId() + " in currentConnections map");
		}		
	}
	
	/**
	 * removes the player from the current mapping of players in current session
	 */
	public void removePlayer(PlayerLeavingResponse playerLeaving) {
		
		byte playerID = playerLeaving.getPlayerId();
		
		removeLapInProgressForPlayer(playerID);
		if (currentPlayers.containsKey(playerID)) {
			currentPlayers.remove(playerID);
		}
		else {
			print("removePlayer - Could not find playerID " + playerID + " in currentPlayers map");
		}
		
		// These removals and the listener call run in any session type, since this method has no
		// qualifying check.
		removePlayerFromPlayersInSession(playerID);
		removePlayerFromPlayersOnHotlapList(playerID);
		// Listeners are told after the sets are updated, so a status lookup in the callback gives
		// NOT_IN_SESSION.
		playerLeftSession(playerID);
	}
	
	/**
	 * handle the multiCarInfo response received from LFS
	 */
	public void handleMultiCarInfoResponse(MultiCarInfoResponse mci, long packetTimeNs) {
				
		// only save packets if the current session is a qualifying session
		if (!isQualifyingSession()) {
			return;
		}
		
		// get player positions in last packet received
		HashMap<PlayerInfo, MiniCompCar> playerPositions = new HashMap<PlayerInfo, MiniCompCar>(mci.getCarInfoList().size());		
						
		// process all the CompCars inside MultiCarInfoResponse (if begun hotlap, this will update their laptimer accordingly)
		for (CompCar compCar : mci.getCarInfoList()) {
			
			byte playerID = compCar.getPlayerId();
			
			// Laps are created only in handleLaptimeResponse, so car packets from a player's first
			// partial lap after joining are not stored. Timing starts at the first lap line
			// reported by a laptime packet.
			Lap playersCurrentLap = getLapInProgressForPlayer(playerID);
			if (playersCurrentLap != null) {
				playersCurrentLap.addMiniCompCarAndTime(new MiniCompCarAndTime(compCar, packetTimeNs));
			}
			
			// player in session and on hotlap
			addPlayerToPlayersInSession(playerID);
			// A lap counter above 1 marks the player as on a hotlap even before any Lap object
			// exists for them.
			if (compCar.getLap() > 1) {
				addPlayerToPlayersOnHotlapList(playerID);
			}
			
			// make current position node mapping
			if (currentPlayers.containsKey(playerID)) {
				// Only players with a known PlayerInfo get a position entry. Unknown IDs are still
				// marked as in session above.
				playerPositions.put(currentPlayers.get(playerID), new MiniCompCar(compCar));
			}			
		}
		
		// tell listeners to update their position timings with the positions we just got
		updatePlayerPositionNodes(playerPositions);
	}
	
	
	/**
	 * handle the LapTimeResponse received from LFS, used to save the laptime for a lap completed by one of the drivers
	 */
	public void handleLaptimeResponse(LapTimeResponse laptimeResponse) {
		
		// only save packets if the current session is a qualifying session
		if (!isQualifyingSession()) {
			return;
		}
		
		byte playerID = laptimeResponse.getPlayerId();
		
		if (currentPlayers.containsKey(playerID)) {
			
			PlayerInfo player = currentPlayers.get(playerID);
			
			Lap lapInProgress = getLapInProgressForPlayer(playerID);
			if (lapInProgress != null) {
				// A laptime whose hours field is 1 is treated as invalid here, in lapCompleted and
				// for splits. The in-progress lap is dropped and a new one is still started below.
				if (laptimeResponse.getTime() != null && laptimeResponse.getTime().getHours() == 1) {
					// invalid lap: remove lap if already exists in saved laps
					ArrayList<Lap> allDriversLaps = allLaps.get(player);
					if (allDriversLaps != null && allDriversLaps.contains(lapInProgress)) {
						allDriversLaps.remove(lapInProgress);
					}
					
				}
				else {
					lapInProgress.setLaptime(laptimeResponse);
					
					// only keep the player's fastest lap: drop this lap if it isn't it
					Lap fastestLapForPlayer = getFastestLapForPlayer(player);
					// A completed lap slower than the player's existing best is removed. Earlier
					// laps stay, so the list can hold several completed laps plus the one in
					// progress. Example: with 1:02.5 held, 1:03.0 is dropped and 1:01.9 is kept
					// alongside it.
					if (fastestLapForPlayer != null && fastestLapForPlayer != lapInProgress) {
						// The list exists here because getFastestLapForPlayer returned a lap for
						// this player.
						allLaps.get(player).remove(lapInProgress);
					}					
					
					// added lap -> update model listeners (e.g. driver timings in main ticker)
					lapCompleted(lapInProgress);
				}
			}
					
			// add player to hotlap + in session list
			addPlayerToPlayersInSession(playerID);
			addPlayerToPlayersOnHotlapList(playerID);
			
			// the laptime packet arrives at the END of a lap, so start their next lap straight away
			if (currentConnections.containsKey(player.getConnectionID())) {
				ConnectionInfo connection = currentConnections.get(player.getConnectionID());
				addNewLap(new Lap(connection, player, sessionInformation.getTrack().getShortname()));
			}
			else {
				print("!!! handleLaptimeResponse - could not find connectionID " + player.getConnectionID() + " in currentConnections map");
			}	
			
		}
		else {
			print("!! handleLaptimeResponse - currentPlayers map doesn't contain an entry for playerID " + playerID);
		}
	}
	
	/**
	 * Records a split on the player's lap in progress and keeps the best valid split per split
	 * number for the session.
	 */
	public void handleSplitTimeResponse(SplitTimeResponse splitResponse) {
		
		// only save packets if the current session is a qualifying session
		if (!isQualifyingSession()) {
			return;
		}
		
		byte playerID = splitResponse.getPlayerId();
		
		// add player to session if not already
		addPlayerToPlayersInSession(playerID);
		
		// save to current lap for thie player
		Lap playersCurrentLap = getLapInProgressForPlayer(playerID);
		if (playersCurrentLap != null) {
			playersCurrentLap.addSplitTime(splitResponse);
		}
		
		// save if best split time for the session
		int splitNum = splitResponse.getSplit() - 1;
		// Splits are numbered from 1, so split n is stored at index n-1 of the 4-slot array. The
		// time comparison happens first, so a faster but invalid split never replaces the stored
		// best.
		if (bestSplits[splitNum] == null || bestSplits[splitNum].getTime().getTime() > splitResponse.getTime().getTime()) {
			
			if (splitResponse.getTime().getHours() != 1) { // only best overall if valid
				bestSplits[splitNum] = splitResponse;
			
				// bestSplits is updated even when the player is unknown; only the listener call
				// needs a PlayerInfo.
				PlayerInfo player = getPlayerForID(playerID);
				if (player != null) {
					bestSplitUpdated(player, splitResponse);
				}
				
			}
			
		}
		
	}

	/** handle the StateResponse received from LFS
	 * 
	 * This updates the sessionInformation object to contain the current information about the session (e.g. session type), through the merged StateResponse -> QualifyingSessionInformation overloaded
	 * updateSessionInformation function (for storing state)
	 */
	public void handleStateResponse(StateResponse stateResponse) {
		// This handler is not gated by isQualifyingSession, so session information stays current
		// whatever the session type.
		sessionInformation.updateSessionInformation(stateResponse);
	}
	
	/** handle the RaceStartResponse received from LFS
	 * 
	 * This clears the state of the previous session and updates the sessionInformation object to contain the current information about the session (e.g. session type), through the merged RaceStartResponse
	 * -> QualifyingSessionInformation overloaded updateSessionInformation function (for storing state)
	 */
	public void handleRaceStartResponse(RaceStartResponse raceStartResponse) {
		// The previous session's state must be cleared before the new race start is recorded.
		// Clearing never touches sessionInformation.
		removeStateFromPreviousSession();
		sessionInformation.updateSessionInformation(raceStartResponse);
	}
	
	/** handle the ResultResponse received from LFS
	 * 
	 */
	public void handleResultResponse(ResultResponse resultResponse) {
		
		// only save packets if the current session is a qualifying session
		if (!isQualifyingSession()) {
			return;
		}		
		resultReceived(resultResponse);
	}
	
	/** returns the Lap to which laptimes are still being added for the given player (i.e. a Lap who's laptime field is still == null), or null if none was found
	 * 
	 */
	public Lap getLapInProgressForPlayer(byte playerID) {
		
		PlayerInfo player = getPlayerForID(playerID);
		
		if (player != null) {
			if (allLaps.containsKey(player)) {
				
				// go through all laps for this player & find one with still no laptime
				for (Lap oneLap : allLaps.get(player)) {
					// Laps are only appended after the previous lap is closed or removed, so the
					// first lap without a laptime is the lap in progress.
					if (oneLap.getLaptime() == null) {
						return oneLap;
					}
				}			
				// no lap in progress
				return null;
			}
			else {
				// no laps for this player
				return null;
			}
		}
		else {
			// player is not connected anymore or doesn't exist
			return null;
		}

	}
	
	/** returns the PlayerInfo object for the given playerID (or null if not found)
	 * 
	 */
	public PlayerInfo getPlayerForID(byte playerID) {
		if (currentPlayers.containsKey(playerID)) {
			return currentPlayers.get(playerID);
		}
		else {
			return null;
		}
	}
	
	/** returns the absolute fastest lap for this session (or null if no laps completed)
	 * 
	 */
	public Lap getFastestOverallLap() {
		return fastestLap;
	}
	
	/** returns the fastest lap set by the given PlayerInfo object during this session (or a null if none completed)
	 * 
	 */
	public Lap getFastestLapForPlayer(PlayerInfo player) {
		
		if (player != null) {
			if (allLaps.containsKey(player)) {			
				Lap fastestLap = null;
				for (Lap oneLap : allLaps.get(player)) {
					// if current fastest lap is null or this laptime is faster, set as current fastest lap
					if (oneLap.getLaptime() != null && (fastestLap == null || (oneLap.getLaptime().getTime().getTime() < fastestLap.getLaptime().getTime().getTime()))) {
						fastestLap = oneLap;
					}			
				}
				return fastestLap;
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
	}
	
	/**
	 * returns an array of the fastest laps for each player who has completed a lap
	 */
	public Lap[] getFastestLapForEachDriver() {
		ArrayList<Lap> fastestLaps = new ArrayList<Lap>(allLaps.size());
		for (PlayerInfo player : allLaps.keySet()) {
			Lap playerFastestLap = getFastestLapForPlayer(player);
			if (playerFastestLap != null) {
				fastestLaps.add(playerFastestLap);
			}
		}		
		return fastestLaps.toArray(new Lap[fastestLaps.size()]);
	}
	
	/** returns an array of the fastest lap for each driver that has set a laptime during this session, sorted by time, excluding any duplicates as described for fastestLapForEachDriverDuplicatesRemoved (or null if there are none)
	 * 
	 */
	public Lap[] getFastestLapForEachDriverRemoveProbableDuplicates() {
		
		// The cached array is returned as the same instance to every caller. It is rebuilt only
		// after lapCompleted or a new race start sets it to null.
		if (fastestLapForEachDriverDuplicatesRemoved != null) { // return cached version
			return fastestLapForEachDriverDuplicatesRemoved;
		}

		HashMap<String, Lap> fastestLaps = new HashMap<String, Lap>();
		
		// gets the fastest set laps for each player
		// check for duplicate PlayerInfo objects (playerName is unique) i.e. a player leaves the session and then re-joins, in which case remove the slowest lap for that player
		for (PlayerInfo player : allLaps.keySet()) {
			Lap playerFastestLap = getFastestLapForPlayer(player);
			if (playerFastestLap != null) {
				// Drivers are merged by player name, so a driver who rejoins under a new playerID
				// keeps only their faster lap. Example: 1:05.2 as player 1 and 1:04.8 as player 5
				// leaves 1:04.8. On equal times the lap seen first is kept, which depends on
				// HashMap iteration order.
				if (fastestLaps.containsKey(player.getPlayerName())) {
					
					Lap existingLap = fastestLaps.get(player.getPlayerName());
					if (playerFastestLap.getLaptime().getTime().getTime() < existingLap.getLaptime().getTime().getTime()) {
						fastestLaps.remove(player.getPlayerName());
						fastestLaps.put(player.getPlayerName(), playerFastestLap);
					}			
				}
				else {
					fastestLaps.put(player.getPlayerName(), playerFastestLap);	
				}
			}
		}
		
		// An empty result is null, not a zero-length array, and callers test for null.
		if (fastestLaps.size() > 0) {
			fastestLapForEachDriverDuplicatesRemoved = fastestLaps.values().toArray(new Lap[fastestLaps.size()]);
			
			// sort by time
			if (fastestLapForEachDriverDuplicatesRemoved.length > 1) {
				Arrays.sort(fastestLapForEachDriverDuplicatesRemoved, new Comparator<Lap>() {
					@Override
					public int compare(Lap o1, Lap o2) {
						
						LapTimeResponse o1Lap = o1.getLaptime();
						LapTimeResponse o2Lap = o2.getLaptime();
						
						// Laps without a laptime sort last. Every lap here came from
						// getFastestLapForPlayer, which only returns laps with a laptime.
						if (o1Lap == null) {
							return 1;
						}
						
						if (o2Lap == null) {
							return -1;
						}
						
						if (o1Lap.getTime().getTime() < o2Lap.getTime().getTime()) {
							return -1;
						}
						else if (o1Lap.getTime().getTime() > o2Lap.getTime().getTime()) {
							return 1;
						}
						else {
							return 0;
						}
					}});
			}
		}
		else {
			fastestLapForEachDriverDuplicatesRemoved = null;
		}		
		
		return fastestLapForEachDriverDuplicatesRemoved;
	}
	
	/** returns all laps set for the given playerID
	 * 
	 */
	public ArrayList<Lap> getAllLapsForPlayerID(byte playerID) {
		PlayerInfo player = getPlayerForID(playerID);
		if (player != null) {
			if (allLaps.containsKey(player)) {
				// This is the model's own list, not a copy, so changes made by the caller alter
				// the stored laps.
				return allLaps.get(player);
			}
			else {
				return null;
			}			
		}
		else {
			return null;
		}
	}
	
	/** handle PlayerPits response from LFS, marks player as not in session and not on hotlap, and removes lap in progress
	 *  (i.e. laps that have start times but no completion times)
	 */
	public void handlePlayerPitsResponse(PlayerPitsResponse playerPits) {
		
		// only save packets if the current session is a qualifying session
		if (!isQualifyingSession()) {
			return;
		}
		
		byte playerID = playerPits.getPlayerId();
		
		// Pitting discards the lap in progress. A new lap begins only with the next laptime
		// packet.
		removeLapInProgressForPlayer(playerID);
		removePlayerFromPlayersInSession(playerID);
		removePlayerFromPlayersOnHotlapList(playerID);
		playerPitted(playerPits.getPlayerId());		
	}
	
	/** returns a Collection of all currently connected users in the session
	 * 
	 */
	public Collection<PlayerInfo> getAllCurrentPlayers() {
		// This is a view backed by currentPlayers, so it reflects later joins and leaves and is
		// emptied by a new race start.
		return currentPlayers.values();
	}	
	
	/** returns the role the given driver is currently assigned in this session
	 * 
	 * @param playerID the player's current playerID
	 * @return NOT_IN_SESSION if the player is not in the session, IN_SESSION_NOT_ON_HOTLAP if in the session but not on a hotlap, IN_SESSION_ON_HOTLAP if in the session and on a hotlap
	 */
	public PlayerDisplayRow.DriverStatus getDriverStatus(byte playerID) {
		
		boolean driverInSession = isPlayerInSession(playerID);
		boolean driverOnHotlap = isPlayerOnAHotlap(playerID);
		
		if (driverInSession && driverOnHotlap) {
			return PlayerDisplayRow.DriverStatus.IN_SESSION_ON_HOTLAP;
		}
		else if (driverInSession && !driverOnHotlap) {
			return PlayerDisplayRow.DriverStatus.IN_SESSION_NOT_ON_HOTLAP;
		}
		else {
			return PlayerDisplayRow.DriverStatus.NOT_IN_SESSION;
		}
	}
	
	/**
	 * All of the timing model's qualifying session information (session length, current lap of session, racing etc.)
	 */
	public QualifyingSessionInformation getSessionInformation() {
		return sessionInformation;
	}
	
	/**
	 * builds and returns an LFSDisplayMessage object for the given playerID, populated with all fields required for it to be displayed, or an lfsdisplaymessage with no message if one could not be built
	 * 
	 * @param playerID the playerID of the player who is being viewed in LFS currently
	 */
	public LFSDisplayMessage getLFSDisplayMessageForViewedPlayer(byte playerID) {
		

		// get player object
		PlayerInfo viewedPlayer = getPlayerForID(playerID);
		if (viewedPlayer == null) {
			return new LFSDisplayMessage(LFSDisplayMessage.MessageType.NO_DISPLAY_MESSAGE);	
		}
		
		// get current lap
		Lap currentLap = getLapInProgressForPlayer(viewedPlayer.getPlayerID());
		if (currentLap == null) {
			return new LFSDisplayMessage(LFSDisplayMessage.MessageType.PLAYER_NOT_ON_HOTLAP);
		}
		
		// check if the current lap has received a car packet yet
		MiniCompCarAndTime currentLapLatestCompCar = currentLap.getLatestMiniCompCarAndTime();
		if (currentLapLatestCompCar == null) {
			return new LFSDisplayMessage(LFSDisplayMessage.MessageType.NO_DISPLAY_MESSAGE);	
		}
		
		// data for track
		Track currentTrack = sessionInformation.getTrack();
		if (currentTrack == null) {
			return new LFSDisplayMessage(LFSDisplayMessage.MessageType.NO_DISPLAY_MESSAGE);
		}
		TrackData trackData = TrackModel.getDataForOneTrack(currentTrack);
		if (trackData == null) {
			return new LFSDisplayMessage(LFSDisplayMessage.MessageType.NO_DISPLAY_MESSAGE);
		}
		
		
		// only display a gap once the configured percentage of the current lap has been completed
		Double percentageLapCompleted = trackData.getPercentageOfLapCompletedAtPosition(currentLapLatestCompCar.getMiniCompCar());
		// A null percentage, such as a position the track data can't map, suppresses the message
		// just like an early point in the lap.
		if (percentageLapCompleted == null || percentageLapCompleted < QualiTickerPrefs.getPercentageOfLapToCompleteBeforeDisplayingGap()) {
			return new LFSDisplayMessage(LFSDisplayMessage.MessageType.NO_DISPLAY_MESSAGE);
		}		
				
		// gap between current laps average time per nodes 
		int startNode = currentLapLatestCompCar.getMiniCompCar().getNode();
		Long gapCurrentLap = getTimeDifferenceBetweenLapsNS(fastestLap, currentLap, QualiTickerPrefs.getNumberOfNodesForAverageGap());
		
		if (gapCurrentLap == null) { // no gap could be calculated
			return new LFSDisplayMessage(LFSDisplayMessage.MessageType.NO_DISPLAY_MESSAGE);
		}
		
		// all fastest laps for current drivers who have completed a lap during this session
		Lap[] fastestCompletedLaps = this.getFastestLapForEachDriverRemoveProbableDuplicates();
		
		// if no completed laps -> no position
		if (fastestCompletedLaps != null) {
			int position = Integer.MAX_VALUE; // stays at this value if the current lap is behind every completed lap
			if (gapCurrentLap != null) {
				for (int i = 0; i < fastestCompletedLaps.length; i++) {
					
					Lap thisLap = fastestCompletedLaps[i];
					
					// fastestLap is non-null here because gapCurrentLap was computed from it. Each
					// driver's best lap is measured against the overall fastest lap over the same
					// nodes.
					Long gapThisPlayersFastestLap = getTimeDifferenceBetweenLapsNSFromStartNode(fastestLap, thisLap, QualiTickerPrefs.getNumberOfNodesForAverageGap(), startNode);
					
					// The array is sorted fastest first, so the first lap whose gap is larger
					// gives the position. Example: gaps of 0, +0.4 s and +1.1 s with a current gap
					// of +0.7 s give position 3. A lap whose gap can't be computed counts as
					// beaten.
					if (gapThisPlayersFastestLap == null || gapCurrentLap < gapThisPlayersFastestLap) {
						position = i + 1;
						break;
					}
				}
			}
			
			// if still Integer.MAX_VALUE here, then we're behind every completed lap -> set to (length+1) to show below last fastest lap
			if (position == Integer.MAX_VALUE) {
				position = fastestCompletedLaps.length + 1;
			}
			
			return new LFSDisplayMessage(LFSDisplayMessage.MessageType.TIME_DIFFERENCE_AND_POSITION_MESSAGE, currentLap, fastestLap, gapCurrentLap, position);
		}
		else {
			// Integer.MAX_VALUE marks that no position is available in this message.
			return new LFSDisplayMessage(LFSDisplayMessage.MessageType.TIME_DIFFERENCE_ONLY_MESSAGE, currentLap, fastestLap, gapCurrentLap, Integer.MAX_VALUE);
		}
	}
	
	/**
	 * Duplicate registration is ignored, so each listener gets one call per event.
	 */
	public void addTimingModelListener(TimingModelListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeTimingModelListener(TimingModelListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	
	/** returns the average difference in nanoseconds between the current and fastest laps over the given number of nodes, counting back from the given start node (or null if it can't be calculated) */
	private Long getTimeDifferenceBetweenLapsNSFromStartNode(Lap fastestLap, Lap currentLap, int numNodes, int startNode) {
		
		// current lap must have a packet at the start node
		MiniCompCarAndTime currentLapCompCarAtStartNode = currentLap.getFirstMiniCompCarPacketForNode(startNode);
		if (currentLapCompCarAtStartNode == null) {
			return null;
		}
		
		// Used only to wrap node -1 back to the top node while counting back.
		int numNodesInTrack = sessionInformation.getNumNodes();
		
		// get time of the current lap at the first car in the lap
		MiniCompCarAndTime currentLapFirstCompCarAfterStartLine = currentLap.getFirstMiniCompCarInLap();
		if (currentLapFirstCompCarAfterStartLine == null) {
			return null;
		}
		// find start times for each lap (adjusting for lap line)
		MiniCompCarAndTime fastestLapFirstCompCarAfterStartLine = fastestLap.getFirstMiniCompCarInLap();
		if (fastestLapFirstCompCarAfterStartLine == null) {
			return null;
		}
		
		// adjusted starting times (i.e. assume every car is driving at speed from the lap-start line & adjust for this, since the first car seen in a lap can be some distance from the lap line)
		long currentLapStartTimeNS = Long.MIN_VALUE;
		long fastestLapStartTimeNS = Long.MIN_VALUE;		
		// find time to travel to same length by calculating meters around lap of each 1st carpacket, if first current lap carpacket is further around lap than fastest lap, fastest lap packet is adjusted to current lap's point
		// -> assume the car that is behind moves at its constant speed until it reaches the same point as the other, and shift its start time by the nanoseconds this takes
		// does the opposite thing (reverse values) if fastest lap is further around
		Track currentTrack = sessionInformation.getTrack();
		if (currentTrack == null) {
			return null;
		}
		TrackData trackData = TrackModel.getDataForOneTrack(currentTrack);
		if (trackData == null) {
			return null;
		}
		Double currentLapMetresAtFirstCompCar = trackData.getLapLengthToPositionInMetres(currentLapFirstCompCarAfterStartLine.getMiniCompCar());
		if (currentLapMetresAtFirstCompCar == null) {
			return null; // can't calculate without the node mapping to track length
		}
		Double fastestLapMetresAtFirstCompCar = trackData.getLapLengthToPositionInMetres(fastestLapFirstCompCarAfterStartLine.getMiniCompCar());
		if (fastestLapMetresAtFirstCompCar == null) {
			return null; // can't calculate without the node mapping to track length
		}
		if (currentLapMetresAtFirstCompCar == fastestLapMetresAtFirstCompCar) {
			// do nothing, use start times as is
			currentLapStartTimeNS = currentLapFirstCompCarAfterStartLine.getTime();
			fastestLapStartTimeNS = fastestLapFirstCompCarAfterStartLine.getTime();
		}
		else if (currentLapMetresAtFirstCompCar > fastestLapMetresAtFirstCompCar) { // if first car in current lap is further around lap than fastest lap, adjust fastestlap
			short fastestLapSpeedRaw = fastestLapFirstCompCarAfterStartLine.getMiniCompCar().getSpeed();
			double fastestLapSpeedMS = Helper.getSpeedInMetresPerSecond(fastestLapSpeedRaw);
			// Worked example: if the current lap's first packet is 30 m round the lap and the
			// fastest lap's is 10 m at 50 m/s, the fastest lap needs 20 / 50 = 0.4 s, so
			// 400,000,000 ns is added to its start time. The factor 1000000000 converts seconds to
			// nanoseconds.
			long nsTakenToReachCurrentLap = (long)(((currentLapMetresAtFirstCompCar-fastestLapMetresAtFirstCompCar)/fastestLapSpeedMS)*1000000000);
			currentLapStartTimeNS = currentLapFirstCompCarAfterStartLine.getTime();
			fastestLapStartTimeNS = fastestLapFirstCompCarAfterStartLine.getTime() + nsTakenToReachCurrentLap;
		}
		else { // fastest lap is further around lap line than current lap - similar to above, just switched values
			short currentLapSpeedRaw = currentLapFirstCompCarAfterStartLine.getMiniCompCar().getSpeed();
			double currentLapSpeedMS = Helper.getSpeedInMetresPerSecond(currentLapSpeedRaw);
			long nsTakenToReachFastestLap = (long)(((fastestLapMetresAtFirstCompCar-currentLapMetresAtFirstCompCar)/currentLapSpeedMS)*1000000000);
			fastestLapStartTimeNS = fastestLapFirstCompCarAfterStartLine.getTime();
			currentLapStartTimeNS = currentLapFirstCompCarAfterStartLine.getTime() + nsTakenToReachFastestLap;
		}
		
		ArrayList<Long> allDifferences = new ArrayList<Long>();
		
		int currentNode = startNode;
		// Walks backwards from startNode for numNodes nodes. Passing -1 wraps to numNodesInTrack,
		// so startNode 2 with numNodes 4 visits 2, 1, 0, then numNodesInTrack. A node missing from
		// either lap is skipped, so fewer than numNodes differences may be averaged.
		for (int loopCounter = 0; loopCounter < numNodes; loopCounter++) {
			
			if (currentNode == -1) {
				// wrap back around to highest node in track
				currentNode = numNodesInTrack;
			}
			
			// add laptimes for each node on both current and fastest lap & get difference & add to list
			MiniCompCarAndTime currentLapComp = currentLap.getFirstMiniCompCarPacketForNode(currentNode);
			if (currentLapComp != null) {
				MiniCompCarAndTime fastestLapComp = fastestLap.getFirstMiniCompCarPacketForNode(currentNode);
				if (fastestLapComp != null) {
					Long diff = getTimeDifferenceBetweenCompCarAndTimes(currentLapStartTimeNS, currentLapComp, fastestLapStartTimeNS, fastestLapComp, trackData);
					if (diff != null) {
						allDifferences.add(diff);					
					}
					else {
						print("diff is null, not adding");
					}									
				}
			}

			currentNode--;
		}
		
		long totalDifferenceNs = 0;
		for (Long oneDiff : allDifferences) {
			totalDifferenceNs += oneDiff;
		}
				
		if (allDifferences.size() > 0) {
			// Integer division truncates toward zero, e.g. a total of 1,000,000,001 ns over 2
			// nodes gives 500,000,000 ns. Null is returned when no node had packets on both laps.
			return totalDifferenceNs / allDifferences.size();
		}
		else {
			return null;
		}
	}
	
	/** returns the difference between driving the given number of prior nodes on fastest lap compared to current lap (if possible)
	 * @param fastestLap the fastest lap for the player who's fastest lap the clients timing display is showing
	 * @param currentLap the lap currently being driven by the relevant player
	 * @param numNodes the number of prior nodes gaps to calculate and return the average of
	 * @return a long that represents the difference in nanoseconds between the current and fastest laps seen in the given number of nodes before the final node that was seen
	 */ 
	private Long getTimeDifferenceBetweenLapsNS(Lap fastestLap, Lap currentLap, int numNodes) {
		
		MiniCompCarAndTime currentLapLastCompCar = currentLap.getLatestMiniCompCarAndTime(); 
		if (currentLapLastCompCar == null) {
			return null;
		}
		
		int numNodesInTrack = sessionInformation.getNumNodes();
		
		// get time of the current lap at the first car in the lap
		MiniCompCarAndTime currentLapFirstCompCarAfterStartLine = currentLap.getFirstMiniCompCarInLap();
		if (currentLapFirstCompCarAfterStartLine == null) {
			return null;
		}
		// no lap completed yet -> nothing to compare against
		if (fastestLap == null) {
			return null;
		}
		// find start times for each lap (adjusting for lap line)
		MiniCompCarAndTime fastestLapFirstCompCarAfterStartLine = fastestLap.getFirstMiniCompCarInLap();
		if (fastestLapFirstCompCarAfterStartLine == null) {
			return null;
		}
		
		// adjusted starting times (i.e. assume every car is driving at speed from the lap-start line & adjust for this, since the first car seen in a lap can be some distance from the lap line)
		long currentLapStartTimeNS = Long.MIN_VALUE;
		long fastestLapStartTimeNS = Long.MIN_VALUE;		
		// find time to travel to same length by calculating meters around lap of each 1st carpacket, if first current lap carpacket is further around lap than fastest lap, fastest lap packet is adjusted to current lap's point
		// -> assume the car that is behind moves at its constant speed until it reaches the same point as the other, and shift its start time by the nanoseconds this takes
		// does the opposite thing (reverse values) if fastest lap is further around
		Track currentTrack = sessionInformation.getTrack();
		if (currentTrack == null) {
			return null;
		}
		TrackData trackData = TrackModel.getDataForOneTrack(currentTrack);
		if (trackData == null) {
			return null;
		}
		Double currentLapMetresAtFirstCompCar = trackData.getLapLengthToPositionInMetres(currentLapFirstCompCarAfterStartLine.getMiniCompCar());
		if (currentLapMetresAtFirstCompCar == null) {
			return null; // can't calculate without the node mapping to track length
		}
		Double fastestLapMetresAtFirstCompCar = trackData.getLapLengthToPositionInMetres(fastestLapFirstCompCarAfterStartLine.getMiniCompCar());
		if (fastestLapMetresAtFirstCompCar == null) {
			return null; // can't calculate without the node mapping to track length
		}
		if (currentLapMetresAtFirstCompCar == fastestLapMetresAtFirstCompCar) {
			// do nothing, use start times as is
			currentLapStartTimeNS = currentLapFirstCompCarAfterStartLine.getTime();
			fastestLapStartTimeNS = fastestLapFirstCompCarAfterStartLine.getTime();
		}
		else if (currentLapMetresAtFirstCompCar > fastestLapMetresAtFirstCompCar) { // if first car in current lap is further around lap than fastest lap, adjust fastestlap
			short fastestLapSpeedRaw = fastestLapFirstCompCarAfterStartLine.getMiniCompCar().getSpeed();
			double fastestLapSpeedMS = Helper.getSpeedInMetresPerSecond(fastestLapSpeedRaw);
			long nsTakenToReachCurrentLap = (long)(((currentLapMetresAtFirstCompCar-fastestLapMetresAtFirstCompCar)/fastestLapSpeedMS)*1000000000);
			currentLapStartTimeNS = currentLapFirstCompCarAfterStartLine.getTime();
			fastestLapStartTimeNS = fastestLapFirstCompCarAfterStartLine.getTime() + nsTakenToReachCurrentLap;
		}
		else { // fastest lap is further around lap line than current lap - similar to above, just switched values
			short currentLapSpeedRaw = currentLapFirstCompCarAfterStartLine.getMiniCompCar().getSpeed();
			double currentLapSpeedMS = Helper.getSpeedInMetresPerSecond(currentLapSpeedRaw);
			long nsTakenToReachFastestLap = (long)(((fastestLapMetresAtFirstCompCar-currentLapMetresAtFirstCompCar)/currentLapSpeedMS)*1000000000);
			fastestLapStartTimeNS = fastestLapFirstCompCarAfterStartLine.getTime();
			currentLapStartTimeNS = currentLapFirstCompCarAfterStartLine.getTime() + nsTakenToReachFastestLap;
		}
		
		ArrayList<Long> allDifferences = new ArrayList<Long>();
		// Counting back starts at the node of the newest packet on the current lap.
		int currentNode = currentLapLastCompCar.getMiniCompCar().getNode();
		
		for (int loopCounter = 0; loopCounter < numNodes; loopCounter++) {
			
			if (currentNode == -1) {
				// wrap back around to highest node in track
				currentNode = numNodesInTrack;
			}
			
			// add laptimes for each node on both current and fastest lap & get difference & add to list
			MiniCompCarAndTime currentLapComp = currentLap.getFirstMiniCompCarPacketForNode(currentNode);
			if (currentLapComp != null) {
				MiniCompCarAndTime fastestLapComp = fastestLap.getFirstMiniCompCarPacketForNode(currentNode);
				if (fastestLapComp != null) {
					Long diff = getTimeDifferenceBetweenCompCarAndTimes(currentLapStartTimeNS, currentLapComp, fastestLapStartTimeNS, fastestLapComp, trackData);
					if (diff != null) {
						allDifferences.add(diff);
					}
				}
			}

			currentNode--;
		}
		
		long totalDifferenceNs = 0;
		for (Long oneDiff : allDifferences) {
			totalDifferenceNs += oneDiff;
		}
				
		if (allDifferences.size() > 0) {
			return totalDifferenceNs / allDifferences.size();
		}
		else {
			return null;
		}
	}
	
	private boolean isPlayerOnAHotlap(byte playerID) {
		return playersOnHotlap.contains(playerID);
	}
	
	private boolean isPlayerInSession(byte playerID) {
		return playersInSession.contains(playerID);
	}
	
	/** returns the time difference in nanoseconds between the current lap at the given MiniCompCarAndTime and the fastest lap at its given MiniCompCarAndTime,
	 * adjusting for the distance between the two positions using the speed of the car that is behind
	 * 
	 * @param currentLapStartTimeNs the adjusted start time of the current lap
	 * @param currentLapComp the current lap's MiniCompCar covering the point we're currently driving
	 * @param fastestLapStartTimeNs the adjusted start time of the fastest lap
	 * @param fastestLapComp the fastest lap's MiniCompCar covering the point the current lap is currently at
	 * @param trackData the trackdata for whatever track we're currently on (for calculating distance around each lap)
	 * @return a long that represents the number of nanoseconds different the current lap is to the fastest lap, or null if it can't be calculated
	 */
	private Long getTimeDifferenceBetweenCompCarAndTimes(long currentLapStartTimeNs, MiniCompCarAndTime currentLapComp, long fastestLapStartTimeNs, MiniCompCarAndTime fastestLapComp, TrackData trackData) {

		if (currentLapComp != null && fastestLapComp != null) {
			
			Double currentLapMetres = trackData.getLapLengthToPositionInMetres(currentLapComp.getMiniCompCar());
			if (currentLapMetres == null) {
				return null; // can't calculate without the node mapping to track length
			}
			
			Double fastestLapMetres = trackData.getLapLengthToPositionInMetres(fastestLapComp.getMiniCompCar());
			if (fastestLapMetres == null) {
				return null; // can't calculate without the node mapping to track length
			}
			
			// Both elapsed times are measured from the adjusted starts, so a positive result means
			// the current lap is behind the fastest lap at this point.
			long timeElapsedOnCurrentLapToLastCompCarNs = currentLapComp.getTime() - currentLapStartTimeNs;
			long timeElapsedOnFastestLapToSameNodeNs = fastestLapComp.getTime() - fastestLapStartTimeNs;

			if (currentLapMetres == fastestLapMetres) {
				return timeElapsedOnCurrentLapToLastCompCarNs - timeElapsedOnFastestLapToSameNodeNs;
			}
			else if (currentLapMetres > fastestLapMetres) { // if current lap is further around lap than fastest lap, adjust fastestlap
				
				short fastestLapSpeedRaw = fastestLapComp.getMiniCompCar().getSpeed();
				double fastestLapSpeedMS = Helper.getSpeedInMetresPerSecond(fastestLapSpeedRaw);
				// Worked example: current lap at 512 m and fastest lap packet at 500 m at 60 m/s
				// gives 12 / 60 = 0.2 s, so 200,000,000 ns is added to the fastest lap's elapsed
				// time before subtracting.
				long nsTakenToReachCurrentLap = (long)(((currentLapMetres-fastestLapMetres)/fastestLapSpeedMS)*1000000000);
				timeElapsedOnFastestLapToSameNodeNs += nsTakenToReachCurrentLap;
				return timeElapsedOnCurrentLapToLastCompCarNs - timeElapsedOnFastestLapToSameNodeNs;
			}
			else { // fastest lap is further around lap line than current lap - similar to above, just switched values
				// The car that is further back is the one projected forward, here the current lap,
				// using its own speed.
				short currentLapSpeedRaw = currentLapComp.getMiniCompCar().getSpeed();
				double currentLapSpeedMS = Helper.getSpeedInMetresPerSecond(currentLapSpeedRaw);
				long nsTakenToReachFastestLap = (long)(((fastestLapMetres-currentLapMetres)/currentLapSpeedMS)*1000000000);
				timeElapsedOnCurrentLapToLastCompCarNs += nsTakenToReachFastestLap;
				return timeElapsedOnCurrentLapToLastCompCarNs - timeElapsedOnFastestLapToSameNodeNs;
			}
		}
		else {
			return null;
		}				
		
			
	}
	
	/** Called whenever a lap is finished - updates model to reflect
	 * known details and sends appropriate information to model listeners
	 */
	private void lapCompleted(Lap completedLap) {
		
		// if this is the first lap or is quicker than current fastest lap, update listeners with new time
		if (completedLap.getLaptime().getTime().getHours() != 1 && (fastestLap == null || (completedLap.getLaptime().getTime().getTime() < fastestLap.getLaptime().getTime().getTime()))) {
			fastestLap = completedLap;
			fastestLapUpdated(fastestLap);
		}

		// The de-duplicated cache is cleared after every completed lap, not only a new fastest
		// one, because any player's best may have changed.
		fastestLapForEachDriverDuplicatesRemoved = null;
	}

	/** Adds a new lap to the model and marks the player as on a hotlap, if the given Lap has a null "player" field, the lap is not added
	 * newLap is expected to be a lap that hasn't got a laptime field yet
	 * 
	 * @param newLap the new lap to add to the model
	 */
	private void addNewLap(Lap newLap) {
		// A lap without a player is logged and dropped, so no status change or listener call
		// happens.
		if (newLap.getPlayer() != null) {
	    	PlayerInfo player = newLap.getPlayer();
	    	byte playerID = player.getPlayerID();
	    	if (allLaps.containsKey(player)) {
	    		allLaps.get(player).add(newLap);
	    	}
	    	else {
	    		ArrayList<Lap> newList = new ArrayList<Lap>();
	    		newList.add(newLap);
	    		allLaps.put(player, newList);
	    	}

	    	// player is now on a hotlap, add to players on hotlap
	    	addPlayerToPlayersOnHotlapList(playerID);
	    	addPlayerToPlayersInSession(playerID);
	    	
	    	// inform listeners a lap has been started - called after they're marked as on a hotlap
	    	playerStartedHotlap(playerID);
		}
		else {
			print("!!! addNewLap - player in newLap is null");
		}
	}
	
	private void addPlayerToPlayersOnHotlapList(byte playerID) {
    	if (!playersOnHotlap.contains(playerID)) {
    		playersOnHotlap.add(playerID);
    	}
	}
	
	private void removePlayerFromPlayersOnHotlapList(Byte playerID) {
    	playersOnHotlap.remove(playerID);
	}
	
	private void addPlayerToPlayersInSession(byte playerID) {
    	if (!playersInSession.contains(playerID)) {
    		playersInSession.add(playerID);
    	}
	}
	
	private void removePlayerFromPlayersInSession(Byte playerID) {
    	playersInSession.remove(playerID);
	}
	
	/** used internally to remove any lap that is currently being driven (if exists) for the given player,
	 * i.e. the lap in allLaps for the given playerID who's laptime field is null
	 * 
	 * @param playerID the playerID (current) that you want to remove incomplete data for
	 */
	private void removeLapInProgressForPlayer(byte playerID) {
    	PlayerInfo player = getPlayerForID(playerID);
	    if (player != null) {
	    	if (allLaps.containsKey(player)) {
	    		Lap lapInProgress = getLapInProgressForPlayer(playerID);
				if (lapInProgress != null) {
					allLaps.get(player).remove(lapInProgress);
	    		}
	    	}			
		}
	}
	
	/** Clears the data used to store mappings of users, cars, laptimes etc. in relation to the previous session
	 * 
	 * doesn't clear session information, which is updated from the session packets instead
	 */
	private void removeStateFromPreviousSession() {

		// Everything keyed by connection ID or playerID is reset on each race start, because IDs
		// from the previous session may be reused.
		currentConnections.clear();
		currentPlayers.clear();
		allLaps.clear();
		playersOnHotlap.clear();
		playersInSession.clear();
		fastestLap = null;
		fastestLapForEachDriverDuplicatesRemoved = null;
		// A new 4-slot array, matching the split numbering used in handleSplitTimeResponse.
		bestSplits = new SplitTimeResponse[4];
	}
	
	/**
	 * A null session type counts as not qualifying, so every gated handler drops packets until
	 * session information has a type.
	 */
	private boolean isQualifyingSession() {
		QualifyingSessionInformation.SessionType sessionType = sessionInformation.getSessionType();
		if (sessionType != null && sessionType.equals(QualifyingSessionInformation.SessionType.QUALIFYING_SESSION)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private void print(String msg) {
		VeltaVexStart.print(getClass().getSimpleName() + " - " + msg);
	}

	/**
	 * The model is itself a listener only so it can forward each event to the registered listeners
	 * in registration order. Registering or removing a listener from inside a callback modifies
	 * the list during iteration, which the ArrayList iterator reports with
	 * ConcurrentModificationException.
	 */
	@Override
	public void playerJoinedSession(byte playerIDJoining) {
		for (TimingModelListener listener : listeners) {
			listener.playerJoinedSession(playerIDJoining);
		}
	}

	@Override
	public void playerLeftSession(byte playerIDLeaving) {
		for (TimingModelListener listener : listeners) {
			listener.playerLeftSession(playerIDLeaving);
		}
	}

	@Override
	public void playerPitted(byte playerIDPitting) {
		for (TimingModelListener listener : listeners) {
			listener.playerPitted(playerIDPitting);
		}
	}

	@Override
	public void playerStartedHotlap(byte playerIDStartedHotlap) {
		for (TimingModelListener listener : listeners) {
			listener.playerStartedHotlap(playerIDStartedHotlap);
		}
	}

	@Override
	public void fastestLapUpdated(Lap fastestLap) {
		for (TimingModelListener listener : listeners) {
			listener.fastestLapUpdated(fastestLap);
		}
	}

	@Override
	public void resultReceived(ResultResponse result) {
		for (TimingModelListener listener : listeners) {
			listener.resultReceived(result);
		}
	}

	@Override
	public void updatePlayerPositionNodes(HashMap<PlayerInfo, MiniCompCar> playerPositions) {
		for (TimingModelListener listener : listeners) {
			listener.updatePlayerPositionNodes(playerPositions);
		}
	}

	@Override
	public void bestSplitUpdated(PlayerInfo player, SplitTimeResponse split) {
		for (TimingModelListener listener : listeners) {
			listener.bestSplitUpdated(player, split);
		}
		
	}	

}
