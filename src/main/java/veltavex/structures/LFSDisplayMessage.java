/*
 * Holds what to show for one display message: a fixed message type plus optional current and
 * fastest laps, a gap in nanoseconds and a predicted position.
 */
package veltavex.structures;

public class LFSDisplayMessage {
	
	private final MessageType messageType;
	
	// these objects are not immutable currently, so don't change them
	private Lap currentLap;
	private Lap fastestLap;
	/**
	 * Boxed, so it stays null when no gap is given.
	 */
	private Long gapNS;
	private int predictedPosition;
	
	public enum MessageType{
		NO_DISPLAY_MESSAGE, NO_LAPS_COMPLETED_MESSAGE, TIME_DIFFERENCE_ONLY_MESSAGE, TIME_DIFFERENCE_AND_POSITION_MESSAGE, NO_PLAYER_VIEWED, PLAYER_NOT_ON_HOTLAP;	
	}
	
	//create LFSDisplayMessage
	public LFSDisplayMessage(MessageType messageType){
		this.messageType = messageType;
	}
	
	public LFSDisplayMessage(MessageType messageType, Lap currentLap, Lap fastestLap, Long gapNS, int predictedPosition){
		this.messageType = messageType;
		this.currentLap = currentLap;
		this.fastestLap = fastestLap;
		this.gapNS = gapNS;
		this.predictedPosition = predictedPosition;
	}
	
	public MessageType getMessageType(){
		return this.messageType;
	}
	
	public Lap getCurrentLap(){
		return this.currentLap;
	}
	
	public Lap getFastestLap(){
		return this.fastestLap;
	}

	public int getPredictedPosition(){
		return this.predictedPosition;
	}
	
	public Long getGapNS(){
		return this.gapNS;
	}
	
}
