package veltavex.models;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.JOptionPane;

import veltavex.VeltaVexStart;
import veltavex.structures.OneNode;
import veltavex.structures.QualiTickerPrefs;
import veltavex.structures.TrackData;

import net.sf.jinsim.Track;

/**
 * Loads and caches parsed .pth path data per track. checkSMXFolderPath must run first, because
 * smxFolder stays null until it succeeds.
 */
public class TrackModel{
	
	private static HashMap<Track, TrackData> tracks = new HashMap<Track, TrackData>();
	private static File smxFolder;
	
	/*
	 * sets smxFolder if the path is valid
	 * 
	 */
	public static void checkSMXFolderPath(){
		// Any failure here ends the process, so every later load can rely on smxFolder pointing at
		// an existing folder.
		String lfsFolderPath = QualiTickerPrefs.getLFSDirectoryPath();
		// get the smx folder path
		if (lfsFolderPath == null || lfsFolderPath.length() == 0){
			// Tell the user that the lfs folder is wrong and quit
			JOptionPane.showMessageDialog(null, "The LFS folder path specified in the config file is incorrect.\nPlease correct this path and restart the application.", "Problem Loading Track Details", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}else{
			smxFolder = new File(lfsFolderPath +File.separatorChar +"data" + File.separatorChar + "smx");
			if (!smxFolder.exists()){
				// Tell the user that the lfs folder is wrong and quit
				JOptionPane.showMessageDialog(null, "The LFS folder path specified in the config file is incorrect.\nPlease correct this path and restart the application.", "Problem Loading Track Details", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
		}
	}
	
	/*
	 * reads all the data for one track, from its pth file in the lfs smx folder
	 * 
	 */
	private static TrackData loadOneTrackData(Track track) throws  Exception {
		
		// The file name comes from the track's short name, so each track maps to exactly one .pth
		// file in the smx folder.
		String trackCode = track.getShortname();
		String filename = trackCode + ".pth";
		
		// open the file for reading and get a channel, closed (with its stream) on every way out
		try (FileChannel fc = new FileInputStream(smxFolder.getAbsolutePath() + File.separatorChar + filename).getChannel()) {
		// map the entire file into memory, in read only mode
		ByteBuffer buff = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
		// The path file stores its integers and floats little-endian, while a ByteBuffer defaults
		// to big-endian, so without this every count and coordinate would be garbled.
		buff.order(ByteOrder.LITTLE_ENDIAN);
		
		// First check the six file type bytes, the path file should start with LFSPTH
		byte[] typeBytes = new byte[6];
        // Layout read below: 6 type bytes, 1 version byte, 1 revision byte, then two 4-byte ints.
        // That makes a 16-byte header before the node records.
        buff.get(typeBytes, 0, 6);
        String fileType = new String(typeBytes);
        // A wrong header returns null instead of throwing, so the caller neither caches the track
        // nor exits.
        if (!fileType.equals("LFSPTH")){
        	print("Invalid FileType map for track " + track.getName() + " (" + track.getShortname() + ")");
        	return null;
        }
        int version = buff.get();
        // if the version byte is greater than zero, we can't read it.
        if (version > 0){
        	print("Invalid Version for track "  + track.getName() + " (" + track.getShortname() + ")");
        	return null;
        }
        int revision = buff.get();
        // if the revision byte is greater than zero, we can't read it.
        if (revision > 0){
        	print("Invalid Revision for track " + track.getName() + " (" + track.getShortname() + ")");
        	return null;
        }
        
       
        // create the track object to store the nodes and some other info. If we can't read all of it, this one will be dropped
        TrackData newTrack = new TrackData(track);
       
        //read 4 bytes to get the number of nodes, then 4 more for the finish node
        int nodeCount = buff.getInt();
        // The finish node index is stored as read and is not checked against nodeCount.
        int finishNode = buff.getInt();
        newTrack.setFinishNodeIndex(finishNode);
        
        // for each node, record all the node information
		for (int nodeIndex = 0; nodeIndex<nodeCount; nodeIndex++){
	        	
	        	// Each node is 3 ints plus 7 floats, which is 40 bytes. For example, 500 nodes
	        	// need 16 + 500 * 40 = 20016 bytes. A shorter file throws
	        	// BufferUnderflowException, which the caller turns into an exit.
	        	int centreX = buff.getInt();
	        	int centreY = buff.getInt();
	        	int centreZ = buff.getInt();
	        	float directionX = buff.getFloat();
	        	float directionY = buff.getFloat();
	        	float directionZ = buff.getFloat();
	        	float limitLeft = buff.getFloat();
	        	float limitRight = buff.getFloat();
	        	float driveLeft = buff.getFloat();
	        	float driveRight = buff.getFloat();
	        	newTrack.addOneNode(new OneNode(nodeIndex,centreX, centreY, centreZ,directionX, directionY,directionZ, limitLeft, limitRight, driveLeft, driveRight));
	        	
		}
		
		// This runs only after every node has been added.
		newTrack.performInitialCalculations();
		
		return newTrack;
		}
	}
	
	/** 
	 * @param track, the track we want to get information for.
	 * @return the TrackData object for the track being asked about, loaded on first request, or null if none is available.
	 */
	public static TrackData getDataForOneTrack(Track track){
		if (tracks.containsKey(track)){
			return tracks.get(track);
		}else{
			// These tracks never get path data and never touch the disk. Null here means no data,
			// not an error.
			if (track.equals(Track.BLACKWOOD_CAR_PARK) || track.equals(Track.AUTOCROSS) || track.equals(Track.SKIP_PAD)){
				return null;
			}else{
				try{
					TrackData trackData = loadOneTrackData(track);
					// Nulls are not stored, so a track with a bad header is read again on every
					// request.
					if (trackData == null){
						return null;
					}else{
						tracks.put(track, trackData);
						return trackData;
					}
				}catch(Exception e){
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, "There was a problem reading the track information files\nLFS Qualifying Ticker cannot continue.\nDetails: " + e.getMessage(), "Problem Loading Track Details", JOptionPane.ERROR_MESSAGE);
					System.exit(1);
					// unreachable, the system exits above.
					return null;
				}
			}
		}
	}
	

	/**
	 * This is the live view of the cache, and it holds only the tracks requested so far.
	 */
	public static Collection<TrackData> getAllTrackData(){
		return tracks.values();
	}
	
	private static void print(String msg){
		VeltaVexStart.print("TrackModel - " + msg);
	}
    
}
