package veltavex;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;

import veltavex.structures.Helper;
import veltavex.structures.LFSDisplayMessage;
import veltavex.structures.Lap;
import veltavex.structures.QualiTickerPrefs;

import net.sf.jinsim.Client;
import net.sf.jinsim.request.ButtonRequest;
import net.sf.jinsim.response.SplitTimeResponse;

/**
 * Contains the logic to decide what to display on the LFS InSim display.
 *
 */
public class LFSDisplayUpdater {

	/** The client. */
	private Client client = null;
	
	/** The Constant BUTTON_HEIGHT. */
	private final byte BUTTON_HEIGHT = 20;
	
	/** The Constant BUTTON_WIDTH. */
	private final byte BUTTON_WIDTH = 60;
	
	/** The num buttons. */
	private int numButtons = 1;
	
	/**
	 * Instantiates a new lFS display updater.
	 *
	 * @param client the client
	 */
	public LFSDisplayUpdater(Client client) {
		this.client = client;
	}
	
	/**
	 * Update lfs display.
	 *
	 * @param msg the msg
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void updateLFSDisplay(final LFSDisplayMessage msg) throws IOException {
		// Resets the counter so request info starts at 1 on every update; createNewEmptyButton
		// increments it once per button.
		numButtons = 1;
		// Holds at most two buttons, matching the two layouts handled when setting the top
		// position below.
		ArrayList<ButtonRequest> requestsToSend = new ArrayList<ButtonRequest>(2);
		
		switch (msg.getMessageType()) {
			case NO_DISPLAY_MESSAGE: { //Clear display
				// An empty text is sent rather than nothing, so the display is cleared.
				ButtonRequest button1 = createNewEmptyButton();
				button1.setText("");
				requestsToSend.add(button1);
			} break;
			
			case NO_LAPS_COMPLETED_MESSAGE: { //Show error message
				ButtonRequest button1 = createNewEmptyButton();
				button1.setText(QualiTickerPrefs.getNoLapsCompleted());
				requestsToSend.add(button1);
			} break;

			case TIME_DIFFERENCE_ONLY_MESSAGE: {
				final Long gapNS = msg.getGapNS();

				if (gapNS != null) {
					// Converts the nanosecond gap to seconds before rounding, e.g. 1234500000 ns
					// gives 1.2345 s, shown as about 1.23.
					BigDecimal secondsDifference = new BigDecimal(gapNS / 1000000000d);
					secondsDifference = Helper.roundBigDecimalTo2DP(secondsDifference);

					StringBuilder buttonString = new StringBuilder();
					ButtonRequest button1 = createNewEmptyButton();

					// A gap that rounds to zero or below counts as faster, so 0.00 is shown green
					// and without a plus sign.
					if (secondsDifference.doubleValue() > 0) { //If slower -> display in RED
						buttonString.append(("+" + secondsDifference.toPlainString()));
						button1.setButtonStyle(ButtonRequest.BUTTON_STYLE_RED);
					} else { //If faster -> Display in GREEN
						buttonString.append(secondsDifference.toPlainString());
						button1.setButtonStyle(ButtonRequest.BUTTON_STYLE_GREEN);
					}

					if (QualiTickerPrefs.getShowGapAtLastSplit()) {
						String gapAtLastSplit = getGapAtLastSplit(msg.getFastestLap(), msg.getCurrentLap());

						if (gapAtLastSplit != null) {
							buttonString.append(gapAtLastSplit);
							// Doubles the width to 120 so the appended split text has room; the
							// result still fits in a signed byte.
							button1.setWidth((byte)((BUTTON_WIDTH * 2)));
						}
					}

					button1.setText(buttonString.toString());
					requestsToSend.add(button1);
				} else { //Times are null -> clear display
					ButtonRequest button1 = createNewEmptyButton();
					button1.setText("");
					requestsToSend.add(button1);
				}
			} break;

			case TIME_DIFFERENCE_AND_POSITION_MESSAGE: { //Show gap and predicted position
				final Long gapNS = msg.getGapNS();

				if (gapNS != null) {
					BigDecimal secondsDifference = new BigDecimal(gapNS / 1000000000d);
					secondsDifference = Helper.roundBigDecimalTo2DP(secondsDifference);

					ButtonRequest button1 = createNewEmptyButton();
					StringBuilder buttonString = new StringBuilder();

					if (secondsDifference.doubleValue() > 0) { //If slower -> display in RED
						buttonString.append(("+" + secondsDifference.toPlainString() + " (" + 
									Helper.getPositionStringForInt(msg.getPredictedPosition()) + ")"));
						button1.setButtonStyle(ButtonRequest.BUTTON_STYLE_RED);
					} else { //If faster -> Display in GREEN
						buttonString.append((secondsDifference.toPlainString() + " (" + 
									Helper.getPositionStringForInt(msg.getPredictedPosition()) + ")"));
						button1.setButtonStyle(ButtonRequest.BUTTON_STYLE_GREEN);
					}

					if (QualiTickerPrefs.getShowGapAtLastSplit()) {
						String gapAtLastSplit = getGapAtLastSplit(msg.getFastestLap(), msg.getCurrentLap());

						if (gapAtLastSplit != null) {
							buttonString.append(gapAtLastSplit);
							button1.setWidth((byte)((BUTTON_WIDTH * 2)));
						}
					}

					button1.setText(buttonString.toString());
					requestsToSend.add(button1);
				} else {
					ButtonRequest button1 = createNewEmptyButton();
					button1.setText("");
					requestsToSend.add(button1);
				}
			} break;
			
			case NO_PLAYER_VIEWED: { //Show helper message
				ButtonRequest button1 = createNewEmptyButton();
				button1.setText(QualiTickerPrefs.getNoPlayerViewedString());
				requestsToSend.add(button1);
			} break;
			
			case PLAYER_NOT_ON_HOTLAP: { //Show error message
				ButtonRequest button1 = createNewEmptyButton();
				button1.setText(QualiTickerPrefs.getPlayerNotOnHotlapString());
				requestsToSend.add(button1);
			} break;
			
			default: //Should not happen
				print("Undefined message type: " + msg.getMessageType());
		}
		
		//Set button position top, if needed
		switch (requestsToSend.size()) {
			// The list stays empty only when the message type fell to the default case, and then
			// nothing is sent.
			case 0: { //Empty on purpose
			} break;

			case 1: {
				ButtonRequest firstButton = requestsToSend.get(0);
				firstButton.setTop((byte) -106);
			} break;

			case 2: {
				ButtonRequest firstButton = requestsToSend.get(0);
				// With two buttons the first sits at 20 + 30 = 50 and the second at 2 * 20 + 60 =
				// 100.
				firstButton.setTop((byte)(BUTTON_HEIGHT + 30));

				ButtonRequest secondButton = requestsToSend.get(1);
				secondButton.setTop((byte)(2 * BUTTON_HEIGHT + 60));
			} break;

			default: {
				print("updateLFSDisplay - default case for button requests size: " + requestsToSend.size());
			}
		}

		//Send buttons to client for display in LFS
		if (requestsToSend.size() > 0) {
			for (ButtonRequest req : requestsToSend) {
				client.send(req);
			}
		}
	}
	
	/**
	 * Creates a new empty button with the default size and position.
	 *
	 * @return the button request
	 */
	private ButtonRequest createNewEmptyButton() {
		ButtonRequest newRequest = new ButtonRequest();
		newRequest.setConnectionId((byte) 0); //0 = local
		// Request info takes the running counter, so the first button of an update gets 1 and a
		// second one gets 2.
		newRequest.setRequestInfo((byte) numButtons);
		newRequest.setWidth(BUTTON_WIDTH);
		newRequest.setHeight(BUTTON_HEIGHT);
		newRequest.setLeft((byte) 40);
		
		numButtons++;
		
		return newRequest;
	}
	
	/**
	 * Gets the gap at last split.
	 *
	 * @param fastestLap the fastest lap
	 * @param currentLap the player's current lap
	 * @return the gap at last split
	 */
	private String getGapAtLastSplit(Lap fastestLap, Lap currentLap) {
		// Returns null whenever any piece is missing, and callers then keep the default button
		// width.
		if ((currentLap == null) || (fastestLap == null)) {
			return null; //No current or fastest lap, so can't do anything
		}
		
		SplitTimeResponse lastSplitCurrentLap = currentLap.getLastCompletedSplit();
		
		if (lastSplitCurrentLap == null) {
			return null; //No splits yet on the current lap, nothing to display
		}
		
		// Looks up the split with the same number on the fastest lap; if that lap lacks it, no
		// split gap is added.
		SplitTimeResponse sameSplitFastestLap = fastestLap.getSplitNumber(lastSplitCurrentLap.getSplit());
		if (sameSplitFastestLap == null) {
			return null;
		} else {
			// Split times are subtracted before dividing by 1000, e.g. 61250 - 60000 gives 1.25 s.
			BigDecimal secondsDifferenceAtSplit = new BigDecimal(
					(lastSplitCurrentLap.getTime().getTime() - 
							sameSplitFastestLap.getTime().getTime()) / 1000.0);
			
			secondsDifferenceAtSplit = Helper.roundBigDecimalTo2DP(secondsDifferenceAtSplit);
			
			if (secondsDifferenceAtSplit.doubleValue() > 0) {
				return (" - Split " + lastSplitCurrentLap.getSplit() + ": +" + secondsDifferenceAtSplit.toPlainString());
			} else {
				return (" - Split " + lastSplitCurrentLap.getSplit() + ": " + secondsDifferenceAtSplit.toPlainString());
			}
		}
	}
	
	/**
	 * Prints the specified string with identification.
	 *
	 * @param msg the msg
	 */
	private void print(String msg) {
		VeltaVexStart.print(this.getClass().getSimpleName() + " - " + msg);
	}
}
