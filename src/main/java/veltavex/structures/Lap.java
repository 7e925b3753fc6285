package veltavex.structures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import veltavex.VeltaVexStart;
import veltavex.models.TrackModel;

import net.sf.jinsim.Track;
import net.sf.jinsim.response.LapTimeResponse;
import net.sf.jinsim.response.SplitTimeResponse;

/**
 * 
 * This class represents one lap of one player, and contains their connectionInfo object.
 * It also contains a hash of the first comp car times for each node of this lap.
 * 
 *
 */
public class Lap implements Comparable<Lap>{
    
    private ConnectionInfo connection;
    private PlayerInfo player;
    private HashMap<Integer, MiniCompCarAndTime> compCarTimes;
    private MiniCompCarAndTime latestCompCarAndTime = null;
    private ArrayList<SplitTimeResponse> splits;
    private LapTimeResponse laptime;
    private String trackShortName;
    private MiniCompCarAndTime firstCompCar = null;
    
    public Lap(ConnectionInfo connection, PlayerInfo player, String trackShortName) {
        
        compCarTimes = new HashMap<Integer, MiniCompCarAndTime>();
        
        // Initial capacity only; the list grows past four splits. Insertion order is kept, and
        // getLastCompletedSplit relies on it.
        splits = new ArrayList<SplitTimeResponse>(4);
        
        this.connection = connection;
        this.player = player;
        this.trackShortName = trackShortName;
    }
    
    /**
     * Adds an MiniCompCarAndTime object to this lap.
     * It just adds the first one found for that particular node.
     * @param compCar
     */
    public void addMiniCompCarAndTime(MiniCompCarAndTime compCar){
        // The node index is the key into compCarTimes, so each node keeps at most one entry per
        // lap.
        int node = compCar.getMiniCompCar().getNode();
        
        
        //
        // set first compCar where appropriate
        //
        if(firstCompCar == null){
            // get track data
            
            TrackData trackData = TrackModel.getDataForOneTrack(Track.getTrackByShortName(trackShortName));
            // With no track data, firstCompCar stays null and the lookup is retried on the next
            // packet.
            if(trackData != null){
                int finishNode = trackData.getFinishNodeIndex(); // assumes that finish node is on the line
                int nodeCount = trackData.getNodeCount();
                
                // When the finish node index is below the node count, only a packet past the
                // finish node becomes the first car. For example, with finish node 10 and 300
                // nodes, a packet at node 8 or 10 is skipped and one at node 11 is taken; with
                // finish node 298, one at node 2 has wrapped past the line and is taken.
                // Otherwise any non-negative node is accepted.
                if(finishNode < nodeCount){
                    if(node > finishNode || node < finishNode - nodeCount / 2){
                        firstCompCar = compCar;
                    }
                }else{
                    if(node >= 0){
                        firstCompCar = compCar;
                    }
                }
               
            }
        }
        
        
        // Updated for every packet, even when its node already has an entry.
        latestCompCarAndTime = compCar;
        
        
        // The first packet seen for a node wins; later packets for the same node never overwrite
        // it.
        if(!compCarTimes.containsKey(node)){
            // then add it
            compCarTimes.put(node, compCar);
        }
        
    }
    
    /**
     * Returns the MiniCompCarAndTime packet for that node in this lap, else returns null.
     * @param nodeIndex
     * @return
     */
    public MiniCompCarAndTime getFirstMiniCompCarPacketForNode(int nodeIndex){
        if(compCarTimes.containsKey(nodeIndex)){
            return compCarTimes.get(nodeIndex);
        }
        
        return null;
    }
    
    /**
     * Sets the lap time for this lap.
     * @param laptime
     */
    public void setLaptime(LapTimeResponse laptime){
        
        this.laptime = laptime;
        
    }
    
    /**
     * Returns the LapTimeResponse for this lap.
     * @return
     */
    public LapTimeResponse getLaptime(){
        return laptime;
    }
    
    /**
     * Returns the PlayerInfo object for the player who did this lap
     * @return
     */
    public PlayerInfo getPlayer(){
        return player;
    }
    
    /**
     * Returns the ConnectionInfo object for the player who did this lap.
     * @return
     */
    public ConnectionInfo getConnection(){
        return connection;
    }
    
    /**
     * Adds a split time response to the lap.
     * <BR>Can be a checkpoint or a finish line value.
     * @param splitTime
     */
    public void addSplitTime(SplitTimeResponse splitTime){
        splits.add(splitTime);
    }
    
    /**
     * Returns the latest MiniCompCarAndTime packet recorded in this lap, else returns null.
     * @return
     */
    public MiniCompCarAndTime getLatestMiniCompCarAndTime(){
        return latestCompCarAndTime;
    }
    
    
    /**
     * Compares laps by laptime.
     * <BR>A lap whose laptime is null sorts after one with a laptime.
     */
    public int compare(Lap o1, Lap o2) {
        // Comparing the lap times of the laps.
        if(o1.getLaptime() == null || o2.getLaptime() == null){
            return o1.getLaptime() == null ? (o2.getLaptime() == null ? 0 : 1) : -1;
        }
        
        // Compared with explicit branches rather than by subtraction, so large times cannot
        // overflow the result.
        int o1TimeMillis = o1.getLaptime().getTime().getTime();
        int o2TimeMillis = o2.getLaptime().getTime().getTime();
        
        if(o1TimeMillis < o2TimeMillis)return -1;
        if(o1TimeMillis > o2TimeMillis)return 1;
        else return 0;
    }

    /**
     * Compares laps by laptime.
     * <BR>A lap whose laptime is null sorts after one with a laptime.
     */
    public int compareTo(Lap o2) {
        return compare(this, o2);
    }
    
    /**
     * Returns the SplitTimeResponse for the requested splitNumber for this player in this lap, else null.
     * @param splitNumber
     * @return
     */
    public SplitTimeResponse getSplitNumber(byte splitNumber){
        if(splits == null || splits.size() == 0) {
            return null;
        }
        
        // If two splits share a number, the one added first is returned.
        for(SplitTimeResponse oneSplit : splits){
            if(oneSplit.getSplit() == splitNumber){
                return oneSplit;
            }
        }
        
        return null;
    }
    
    /**
     * Returns all the splits for this lap.
     * @return
     */
    public Collection<SplitTimeResponse> getAllSplits(){
        // Returns the lap's own list, so changes made by the caller change this lap.
        return splits;
    }
    
    /**
     * Returns the most recently added split for this lap.
     * @return
     */
    public SplitTimeResponse getLastCompletedSplit(){
        if(splits == null || splits.size() == 0) return null;
        
        // This is the split added last, not the one with the highest split number.
        return splits.get(splits.size()-1);
    }
    
    public String getTrackShortName(){
        return trackShortName;
    }
    
    /**
     * Returns the first MiniCompCarAndTime received in this lap, else null.
     * @return
     */
    public MiniCompCarAndTime getFirstMiniCompCarInLap(){
        return firstCompCar;
    }
    
    // debug method
    private void print(String msg){
        VeltaVexStart.print(getClass().getSimpleName() + " - " + msg);
    }
}
