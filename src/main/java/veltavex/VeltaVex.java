package veltavex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JOptionPane;
import javax.swing.Timer;

import veltavex.models.TimingModel;
import veltavex.structures.Helper;
import veltavex.structures.LFSDisplayMessage;
import veltavex.structures.Lap;
import veltavex.structures.PlayerDisplayRow;
import veltavex.structures.QualiTickerPrefs;
import veltavex.structures.QualifyingSessionInformation;
import veltavex.structures.ResponseAndTime;
import veltavex.structures.TrackCanvas;

import net.sf.jinsim.Channel;
import net.sf.jinsim.SimpleClient;
import net.sf.jinsim.TCPChannel;
import net.sf.jinsim.Tiny;
import net.sf.jinsim.request.InSimRequest;
import net.sf.jinsim.request.InitRequest;
import net.sf.jinsim.request.SetCarCameraRequest;
import net.sf.jinsim.request.TinyRequest;
import net.sf.jinsim.response.CameraPositionResponse;
import net.sf.jinsim.response.ConnectionLeaveResponse;
import net.sf.jinsim.response.InSimListener;
import net.sf.jinsim.response.InSimResponse;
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

public class VeltaVex implements InSimListener, ActionListener {
	private TimingModel timingModel = new TimingModel();
	private VeltaVexGUI gui;
	private LFSDisplayUpdater lfsDisplayUpdater;
	private ArrayList<ResponseAndTime> globalBuffer = new ArrayList<ResponseAndTime>(50);
	private SimpleClient client;
	private Timer bufferTimer;
	private Timer updateDisplayTimer;
	private Timer requestCameraPositionTimer;
	
	// the last camera position reported by LFS (player index and camera type are used)
	private CameraPositionResponse currentCameraPosition = null;

	public VeltaVex() {		
		// connect to LFS
		connectToLFS();
		
		// build the gui
		gui = new VeltaVexGUI(timingModel, this);
		
		// buffer timer
		bufferTimer = new Timer(QualiTickerPrefs.getInSimBufferDelay(), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleResponses();				
			}
		});		
		
		// update lfs display timer
		updateDisplayTimer = new Timer(QualiTickerPrefs.getUpdateLFSDisplayDelay(), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateLFSDisplay();				
			}
		});		
		
		// request camera position timer
		requestCameraPositionTimer = new Timer(QualiTickerPrefs.getRequestCameraPositionDelay(), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				requestCameraPosition();				
			}
		});
		
		// The client must already be connected here; connectToLFS exits the process on failure, so
		// it is never null.
		lfsDisplayUpdater = new LFSDisplayUpdater(client);
		// The timers start only after the client, gui and display updater exist, so their handlers
		// never see those fields unset.
		bufferTimer.start();
		updateDisplayTimer.start();
		requestCameraPositionTimer.start();
		
	    print(QualiTickerPrefs.getApplicationName() + " " +
	    		QualiTickerPrefs.getVersion() + " is running\n");
	} // constructor
	
	// used when starting the application; exits if the connection fails
	private void connectToLFS() {
		try {
			client = new SimpleClient();
			client.addListener(this);
			
			String hostname = QualiTickerPrefs.getHostName();
			int hostPort = QualiTickerPrefs.getHostPort();
			String adminPassword = QualiTickerPrefs.getAdminPassword();
			
			Channel channel = new TCPChannel(hostname, hostPort);
	    	// The two flags are added as distinct bits, so the sum equals their bitwise OR.
	    	client.connect(channel, adminPassword, "Quali Ticker", (short) (InitRequest.RECEIVE_MULTI_CAR_INFO + InitRequest.LOCAL), 50, 0);
	    			
	    	// send tiny restart and tiny send_state packets
	    	client.send(new TinyRequest(Tiny.RESTART));
	    	client.send(new TinyRequest(Tiny.SEND_STATE_INFO));		
		} catch(Exception e) {
			e.printStackTrace();
			VeltaVexStart.print("Fatal exception starting application, must exit!");
			JOptionPane.showMessageDialog(null, "Can't connect to LFS!\nMake sure you have enabled InSim on the correct port number in LFS", "Can't Connect To LFS", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}		
	}
	
	private void updateLFSDisplay() {
		LFSDisplayMessage messageToSend = getMessageToSendToLFS();
		
		try {
			lfsDisplayUpdater.updateLFSDisplay(messageToSend);
			
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	private LFSDisplayMessage getMessageToSendToLFS() {
		QualifyingSessionInformation sessionInformation = timingModel.getSessionInformation();
		
		// if the session type is not a qualifying session, we must display nothing on the lfs display
		if(!sessionInformation.getSessionType().equals(QualifyingSessionInformation.SessionType.QUALIFYING_SESSION)) {
			return new LFSDisplayMessage(LFSDisplayMessage.MessageType.NO_DISPLAY_MESSAGE);
		}
		
		// check laps have been completed first of all
		Lap fastestLap = timingModel.getFastestOverallLap();
		if(fastestLap == null) {
			return new LFSDisplayMessage(LFSDisplayMessage.MessageType.NO_LAPS_COMPLETED_MESSAGE);
			
		// player index of 0 means the camera is not looking at any player, so send no player viewed message
		} else if(currentCameraPosition != null && currentCameraPosition.getPlayerIndex() == 0) {
			return new LFSDisplayMessage(LFSDisplayMessage.MessageType.NO_PLAYER_VIEWED);
			
		// no camera position has been received from LFS yet
		} else if(currentCameraPosition == null) {
			return new LFSDisplayMessage(LFSDisplayMessage.MessageType.NO_DISPLAY_MESSAGE);
		
		// now ask the timing model for the display message of the viewed player
		} else {
			return timingModel.getLFSDisplayMessageForViewedPlayer(currentCameraPosition.getPlayerIndex());
		}
	}

	@Override
	public synchronized void packetReceived(InSimResponse resp) {
		// add the response to the global buffer for analysis
		globalBuffer.add(new ResponseAndTime(resp, System.nanoTime()));		
	}
	
	private void requestCameraPosition() {
		sendRequestToLFS(new TinyRequest(Tiny.SEND_CAMERA_POSITION));
	}
	
	// called by the buffer timer to handle the responses received since the last call
	private synchronized void handleResponses() {
		// make sure buffer is not empty
		if(globalBuffer.size() > 0) {
			// get the buffer from the global buffer array list and clear it ready for next buffer
			ResponseAndTime[] temporaryBuffer = globalBuffer.toArray(new ResponseAndTime[globalBuffer.size()]);
			globalBuffer.clear();
			
			// sort the buffer by packet priority
			Arrays.sort(temporaryBuffer, new Comparator<ResponseAndTime>(){
				@Override
				public int compare(ResponseAndTime o1, ResponseAndTime o2) {
					return Helper.getInSimPacketPriority(o1.getResponse().getClass()).compareTo(Helper.getInSimPacketPriority(o2.getResponse().getClass()));
				}				
			});
			
			// go through the sorted buffer and handle each response
			for(ResponseAndTime responseAndTime: temporaryBuffer) {
				handleResponse(responseAndTime);
			}
		}
	}
	
	// will be called by handle responses (synchronized so no concurrent operations)
	private synchronized void handleResponse(ResponseAndTime responseAndTime) {
		InSimResponse response = responseAndTime.getResponse();
		
		// switch on the packet type
		switch(response.getPacketType()) {
	    	case INSIM_INITIALIZE: break; // ignore
	    	case STATE: timingModel.handleStateResponse((StateResponse) response); break; // update session meta data
	    	case TINY: break; // ignore
	    	case SMALL: break; // ignore
	    	case RACE_START: RaceStartResponse raceStartResponse = (RaceStartResponse) response;
	    					timingModel.handleRaceStartResponse(raceStartResponse);
	    					if(this.gui != null) gui.raceStartResponseReceived(raceStartResponse);
	    					
	    					// request all the connections and players
	    					try {
	    						// The connection and player lists are requested again on every
	    						// race start so the timing model is refilled for the new session.
	    						client.send(new TinyRequest(Tiny.ALL_CONNECTIONS));
	    						client.send(new TinyRequest(Tiny.ALL_PLAYERS));
	    					} catch(IOException ioe) {
	    						ioe.printStackTrace();
	    					}
	    					break;
	    	case NEW_CONNECTION: timingModel.addConnection((NewConnectionResponse) response); break;
	    	case CONNECTION_LEFT: timingModel.removeConnection((ConnectionLeaveResponse) response); break;
	    	case NEW_PLAYER: timingModel.addPlayer((NewPlayerResponse) response); break;
	    	case START_MULTIPLAYER: break; // ignore
	    	
	    	case PLAYER_PIT: timingModel.handlePlayerPitsResponse((PlayerPitsResponse) response); break;
	    	case PLAYER_LEAVE: timingModel.removePlayer((PlayerLeavingResponse) response); break;
	    	case LAP: timingModel.handleLaptimeResponse((LapTimeResponse) response); break;
	    	case SPLIT: timingModel.handleSplitTimeResponse((SplitTimeResponse) response); break;
	    	case RESULT_CONFIRMED: timingModel.handleResultResponse((ResultResponse) response); break;
	    	// Multi car info gets the stored receive time, not the current time, so the buffering
	    	// delay does not skew the timing model.
	    	case MULIT_CAR_INFO: timingModel.handleMultiCarInfoResponse((MultiCarInfoResponse) response, responseAndTime.getTimePacketReceivedNs()); break;
	    	
	    	case CAMERA_POSITION: currentCameraPosition = (CameraPositionResponse) response; break;
	    	
	    	// ignored packet types
	    	case MESSAGE_OUT: break;
	    	case HIDDEN_MESSAGE: break;
	    	case MESSAGE: break;
	    	case MESSAGE_TO_CONNECTION: break;
	    	case VOTE_NOTIFICATION: break;
	    	case CONNECTION_PLAYER_RENAMED: break;
	    	case PIT: break;
	    	case PIT_FINISHED: break;
	    	case PIT_LANE: break;
	    	case CAMERA_CHANGED: break;
	    	case PENALTY: break;
	    	case TAKE_OVER_CAR: break;
	    	case FLAG: break;
	    	case PLAYER_FLAGS: break;
	    	case FINISHED_RACE: break;
	    	case REORDER: break;
	    	case NODE_LAP: break;
	    	case MESSAGE_EXTENDED:  break;
	    	case MESSAGE_TO_LOCAL: break;
	    	case CAR_RESET: break;
	    	case BUTTON_FUNCTION: break;
	    	case AUTOCROSS_LAYOUT: break;
	    	case AUTOCROSS_HIT: break;
	    	case BUTTON: break;
	    	case BUTTON_CLICKED: break;
	    	case BUTTON_TYPED: break;
	    	case OUT_GAUGE: break;
	    	case OUT_SIM: break;
	    	
	    	// closed connection
	    	case CLOSE: JOptionPane.showMessageDialog(null, "There has been a fatal error with the connection to LFS! Quali Ticker must exit.\nThis may have been caused by viewing a replay at faster than 1.0X speed\n or by LFS crashing.", "Fatal Connection Error", JOptionPane.ERROR_MESSAGE);
	    				System.exit(1);
	    				break;

	    	// print the class of any other response
	    	default: 	print(response.getClass().getSimpleName());
	    				break;
		}
	} // handleResponse
	
	/**
	 * Send failures are logged and swallowed, so a lost request is simply retried by whichever
	 * timer or action sends it next.
	 */
	private void sendRequestToLFS(InSimRequest request) {
		try {
			client.send(request);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void print(String msg) {
		VeltaVexStart.print(this.getClass().getSimpleName() + " - " + msg);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// handles "ViewPlayer" action events from a PlayerDisplayRow or a TrackCanvas, asking LFS to view the player
		// the id of the event is the player id and the modifiers value contains the camera type to set on view
		if(e.getSource() instanceof PlayerDisplayRow) {
			if(e.getActionCommand().equals(VeltaVexGUI.VIEW_PLAYER_COMMAND)) {
				// The event ID is narrowed to a byte; IDs above 127 become negative, but the low
				// eight bits still match the player ID.
				byte playerIDToView = (byte) e.getID();
				
				// the action event contains the camera type value in the modifiers value, so create a new setcarcamera request
				SetCarCameraRequest newCamPosition = new SetCarCameraRequest();
				newCamPosition.setUniqueId(playerIDToView);
				// Integer.MIN_VALUE marks "no camera type given"; if no camera position has been
				// received yet either, the request keeps its default camera type.
				if(e.getModifiers() != Integer.MIN_VALUE) {
					byte cameraType = (byte) e.getModifiers();					
					newCamPosition.setCameraType(cameraType);
					
				// if the modifier is min value, no camera type was given, so use the last known camera type
				} else if(this.currentCameraPosition != null) {
					newCamPosition.setCameraType(this.currentCameraPosition.getCameraType());
				}

				// send the request to LFS to set the player we want to view in the cameraposition
				sendRequestToLFS(newCamPosition);
				// Asking for the camera position straight away refreshes currentCameraPosition
				// without waiting for the next timer tick, so the display follows the newly viewed
				// player sooner.
				requestCameraPosition();
			}
			
		} else if(e.getSource() instanceof TrackCanvas) {
			if(e.getActionCommand().equals(VeltaVexGUI.VIEW_PLAYER_COMMAND)) {
				byte playerIDToView = (byte) e.getID();
				
				// the action event contains the camera type value in the modifiers value, so create a new setcarcamera request
				SetCarCameraRequest newCamPosition = new SetCarCameraRequest();
				newCamPosition.setUniqueId(playerIDToView);
				if(e.getModifiers() != Integer.MIN_VALUE) {
					byte cameraType = (byte) e.getModifiers();					
					newCamPosition.setCameraType(cameraType);
					
				// if the modifier is min value, no camera type was given, so use the last known camera type
				} else if(this.currentCameraPosition != null) {
					newCamPosition.setCameraType(this.currentCameraPosition.getCameraType());
				}
				
				// send the request to LFS to set the player we want to view in the cameraposition
				sendRequestToLFS(newCamPosition);
				requestCameraPosition();
			}
		} else {
			// Events from any other source are only logged and never change the camera.
			print("actionPerformed - unrecognised source class: " + e.getSource().getClass().getSimpleName() + ", actionCommand: " + e.getActionCommand());
		}
	}
}
