package veltavex.structures;

import java.util.HashMap;

import net.sf.jinsim.response.ResultResponse;
import net.sf.jinsim.response.SplitTimeResponse;

/**
 * Callbacks from the timing model; players are identified by their byte playerTableID.
 */
public interface TimingModelListener {
    
    /**
     * Listener callback for when a player joins a session
     * @param playerTableID
     */
    public void playerJoinedSession(byte playerTableID);
    
    /**
     * Listener callback for when a player leaves a session; this is the counterpart of
     * playerJoinedSession and uses the same ID.
     */
    public void playerLeftSession(byte playerTableID);
    
    /**
     * Listener callback for when a player starts a hotlap.
     * @param playerTableID
     */
    public void playerStartedHotlap(byte playerTableID);
    
    /**
     * Listener callback for when a player goes into the pit
     * @param playerTableID
     */
    public void playerPitted(byte playerTableID);
    
    /**
     * Listener callback for when the fastest lap time for the current session is updated.
     * @param lap
     */
    public void fastestLapUpdated(Lap lap);
    
    /**
     * Used for updating the screen with the current track position for each player (on hotlap).
     * @param playerNodes
     */
    public void updatePlayerPositionNodes(HashMap<PlayerInfo, MiniCompCar> playerNodes);
    
    /**
     * Passes on the result packet received from the Model.
     * @param response
     */
    public void resultReceived(ResultResponse response);
    
    /**
     * Passes on a new fastest split update for all players in a hotlap.
     * @param player
     * @param split
     */
    public void bestSplitUpdated(PlayerInfo player, SplitTimeResponse split);
}
