package veltavex.structures;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.JLabel;

import veltavex.VeltaVexGUI;
import veltavex.VeltaVexStart;

import net.sf.jinsim.response.CameraPositionResponse;
import net.sf.jinsim.response.ConnectionCloseResponse;
import net.sf.jinsim.response.ConnectionLeaveResponse;
import net.sf.jinsim.response.LapTimeResponse;
import net.sf.jinsim.response.MessageResponse;
import net.sf.jinsim.response.MultiCarInfoResponse;
import net.sf.jinsim.response.NewConnectionResponse;
import net.sf.jinsim.response.NewPlayerResponse;
import net.sf.jinsim.response.NodeLapInfoResponse;
import net.sf.jinsim.response.PlayerLeavingResponse;
import net.sf.jinsim.response.RaceStartResponse;
import net.sf.jinsim.response.SplitTimeResponse;
import net.sf.jinsim.response.StateResponse;
import net.sf.jinsim.response.TinyResponse;
import net.sf.jinsim.types.InSimTime;

/**
 * Static helpers shared across the ticker. The two name caches are plain HashMaps and are cleared
 * whenever they pass a size limit.
 */
public class Helper {

    private static HashMap<String, String> playerNameCache = new HashMap<String, String>(50);

    private static HashMap<String, Box> playerNameBoxCache = new HashMap<String, Box>(40);

    /**
     * Gives the processing priority of an InSim packet type; unknown packet types get the lowest priority
     * instead of causing an error.
     *
     * @param aClass the packet class we're checking the priority on
     * @return the priority of the inSimPacket type, Integer.MAX_VALUE if unknown, does not throw errors.
     */
    public static Integer getInSimPacketPriority(Class<?> aClass){
        // Only exact class matches count, so a subclass of one of these responses falls through to
        // Integer.MAX_VALUE.
        if (aClass.equals(ConnectionCloseResponse.class)) {
            return 0;
        } else if (aClass.equals(NewConnectionResponse.class) ||
                aClass.equals(ConnectionLeaveResponse.class)) {
            return 1;
        } else if (aClass.equals(NewPlayerResponse.class) ||
                aClass.equals(PlayerLeavingResponse.class)) {
            return 2;
        } else if (aClass.equals(RaceStartResponse.class)) {
            return 3;
        } else if (aClass.equals(StateResponse.class)) {
            return 4;
        } else if (aClass.equals(NodeLapInfoResponse.class)) {
            return 5;
        } else if (aClass.equals(MultiCarInfoResponse.class)) {
            return 6;
        } else if (aClass.equals(TinyResponse.class)) {
            return 7;
        } else if (aClass.equals(CameraPositionResponse.class)) {
            return 20;
        } else if (aClass.equals(MessageResponse.class)) {
            return 21;
        } else {
			return Integer.MAX_VALUE;
        }
    }

    /**
     * @param position
     * @return The string representing the passed in int's position, eg 1st, 2nd 3rd etc
     */
    public static String getPositionStringForInt(int position){
		// Only positions 1 to 50 are covered. 11, 12 and 13 take "th", while 21, 22 and 23 take
		// "st", "nd" and "rd". Anything else, including 0 or negatives, logs and returns "?".
		switch (position) {
			case 1:
				return (position + "st");
			case 2:
				return (position + "nd");
			case 3:
				return (position + "rd");
			case 21:
				return (position + "st");
			case 31:
				return (position + "st");
			case 41:
				return (position + "st");
			case 22:
				return (position + "nd");
			case 32:
				return (position + "nd");
			case 42:
				return (position + "nd");
			case 23:
				return (position + "rd");
			case 33:
				return (position + "rd");
			case 43:
				return (position + "rd");
			case 4:
				return (position + "th");
			case 5:
				return (position + "th");
			case 6:
				return (position + "th");
			case 7:
				return (position + "th");
			case 8:
				return (position + "th");
			case 9:
				return (position + "th");
			case 10:
				return (position + "th");
			case 11:
				return (position + "th");
			case 12:
				return (position + "th");
			case 13:
				return (position + "th");
			case 14:
				return (position + "th");
			case 15:
				return (position + "th");
			case 16:
				return (position + "th");
			case 17:
				return (position + "th");
			case 18:
				return (position + "th");
			case 19:
				return (position + "th");
			case 20:
				return (position + "th");
			case 24:
				return (position + "th");
			case 25:
				return (position + "th");
			case 26:
				return (position + "th");
			case 27:
				return (position + "th");
			case 28:
				return (position + "th");
			case 29:
				return (position + "th");
			case 30:
				return (position + "th");
			case 34:
				return (position + "th");
			case 35:
				return (position + "th");
			case 36:
				return (position + "th");
			case 37:
				return (position + "th");
			case 38:
				return (position + "th");
			case 39:
				return (position + "th");
			case 40:
				return (position + "th");
			case 44:
				return (position + "th");
			case 45:
				return (position + "th");
			case 46:
				return (position + "th");
			case 47:
				return (position + "th");
			case 48:
				return (position + "th");
			case 49:
				return (position + "th");
			case 50:
				return (position + "th");
			default:
				print("getPositionStringForInt - returning ? for position: " + position);
				return "?";
		}
	}

	/**
	 * Setting preferred, current and maximum size together pins the component to exactly this
	 * size.
	 */
	public static void setPrefSizeSizeAndMaxSizeOnComponent(Component comp, Dimension size) {
		comp.setPreferredSize(size);
		// set the size of the component as well
		comp.setSize(size);
		//set the max size of the component to avoid wierdness in the box layout which sizes it up when it doesn't need to.
		comp.setMaximumSize(size);
	}

	public static void setPrefSizeSizeAndMaxSizeOnComponent(Component comp, int width) {
		// The height comes from the minimum size, then the preferred size, then the current size.
		// It stays 1 only if all three are null.
		int height = 1;
		if (comp.getMinimumSize() != null) {
			height = comp.getMinimumSize().height;
		} else if (comp.getPreferredSize() != null) {
			height = comp.getPreferredSize().height;
		} else if (comp.getSize() != null) {
			height = comp.getSize().height;
		}
		setPrefSizeSizeAndMaxSizeOnComponent(comp, new Dimension(width, height));
    }

    public static String getPlainPlayerName(String rawPlayerName){
        // have we cached the answer for this player name before?
        if (playerNameCache.containsKey(rawPlayerName)){
            // just return the hashmap value
            return playerNameCache.get(rawPlayerName);
        }else{
            // A miss with more than 100 entries empties the cache first, so it never holds more
            // than 101 names.
            if (playerNameCache.size() > 100){
                // the cache is getting a bit large, clear it and start again.
                playerNameCache.clear();
            }
            String nameToReturn = rawPlayerName;
            if (nameToReturn != null) {
                // "^v" has to become a pipe before the strip loop runs, otherwise the loop would
                // delete it as a code. For example, "^1Bob^v^7X" becomes "Bob|X".
                if (nameToReturn.contains("^v")) {
                    nameToReturn = nameToReturn.replaceAll("\\^v", "|");
                }
                // strip each ^ and the code character that follows it
                while (nameToReturn.contains("^")) {
					nameToReturn = nameToReturn.substring(0, nameToReturn.indexOf("^")) + nameToReturn.substring(Math.min(nameToReturn.indexOf("^") + 2, nameToReturn.length()));
                }
                // add this rawPlayerName to the cache
                playerNameCache.put(rawPlayerName, nameToReturn);
                // and return it
                return nameToReturn;
            }else{
                // A null name gives an empty string and is not cached.
                return "";
            }
        }
	}

    public static String getPlainPlayerNameFromPlayer(NewPlayerResponse player) {
        if (player != null) {
            if (player.getPlayerName() != null) {
                return getPlainPlayerName(player.getPlayerName());
            }
        }
        // This returns null, not "", when the player or the name is null. That differs from
        // getPlainPlayerName.
        return null;
    }

	public static String getTimeString(SplitTimeResponse splitTime) {
		return getTimeString(splitTime.getTime());
	}

	public static String getTimeString(LapTimeResponse laptime){
		return getTimeString(laptime.getTime());
	}

	public static String getTimeString(int time){
		return getTimeString(new InSimTime(time));
	}

	/**
	 * Give us a string representing a laptime
	 * @param time
	 * @return String representation of the laptime
	 */
	public static String getTimeString(InSimTime time){
		// need to deal with hours minutes seconds and milli seconds
		StringBuffer timeString = new StringBuffer("");

		// Hours appear only when they are non-zero, and minutes when they or the hours are. For
		// example, 65.070 s gives "1:05.07", 9.005 s gives "9.005" and 3605 s gives "1:00:05.00".
		if (time.getHours() > 0){
			//we've got hours, append them
			timeString.append(time.getHours() + ":");
		}
		if (time.getMinutes() > 0 || time.getHours() > 0){
			//again we have minutes, append them, with a leading zero after hours
            timeString.append((time.getHours() > 0 && time.getMinutes() < 10 ? "0" : "") + time.getMinutes() + ":");
		}
		// now seconds, these are always shown
		if (time.getSeconds() < 10){
			if (time.getMinutes() > 0 || time.getHours() > 0){
				// if we've also got minutes, put a leading zero on the seconds
                timeString.append("0" + time.getSeconds() + ".");
			}else{
				// no leading 0 if no minute is in the string
                timeString.append(time.getSeconds() + ".");
			}
		}else{
            timeString.append(time.getSeconds() + ".");
		}
		// now the milliseconds
		if (time.getThousandths() < 10){
			// we have to see what will make nice looking values
			if (time.getThousandths() == 0){
                // Zero thousandths are shown as two-digit hundredths, so 12.000 s gives "12.00".
                timeString.append("00");
            }else{
                timeString.append("00" + time.getThousandths());
			}
		}else if (time.getThousandths() < 100){
			// Whole hundredths drop the last digit, so 50 ms gives "05". Other values keep three
			// digits, so 55 ms gives "055".
			if (time.getThousandths() % 10 == 0){
				// a whole number of hundredths, show it as hundredths
                timeString.append("0" + (time.getThousandths()/10));
            } else{
				// add a 0 in front to bring up the conversion factor to 1000ths.
                timeString.append("0" + time.getThousandths());
			}
		}else{
			//times that end in a zero are shown as hundredths
			if (time.getThousandths() % 10 == 0){
                // For example, 120 ms gives "12" and 123 ms gives "123".
                timeString.append(time.getThousandths() / 10);
            } else{
				//just put the thousandths on the end with no extra leading 0's
				timeString.append(time.getThousandths());
			}
		}

		return timeString.toString();
	}

    public static String getTimeTaken(String taskNameDescription, long startTimeNS){
        return getTimeTaken(taskNameDescription, startTimeNS, System.nanoTime(), 2);
    }

    public static String getTimeTaken(String taskNameDescription, long startTimeNS, long endTimeNS){
        return getTimeTaken(taskNameDescription, startTimeNS, endTimeNS, 2);
    }

    public static String getTimeTaken(String taskNameDescription, long startTimeNS, long endTimeNS, int numDecimalPlaces){
        // passed is ns and we want ms so just divide by 1000000
        BigDecimal timeTaken = new BigDecimal((endTimeNS - startTimeNS)/1000000.0);
        // Example: 1234567 ns is 1.234567 ms, which rounds to "1.23ms to ..." with 2 places.
        timeTaken = timeTaken.setScale(numDecimalPlaces, BigDecimal.ROUND_HALF_UP);
        return timeTaken.toPlainString() + "ms to " + taskNameDescription;
    }

	public static Box getColourfulPlayerNameBox(String rawPlayerName) {
        if (playerNameBoxCache.containsKey(rawPlayerName)){
            // just return the hashmap value
            return playerNameBoxCache.get(rawPlayerName);
        }else{
            // A miss with more than 75 entries clears the cache, so it never holds more than 76
            // boxes. A hit returns the same Box instance, not a new one.
            if (playerNameBoxCache.size() > 75){
                // the cache is getting a bit large, clear it and start again.
                playerNameBoxCache.clear();
            }
            Box playerNameBox = Box.createHorizontalBox();
            // we need to get the color of each part

            String[] parts = rawPlayerName.split("\\^");
            // The text before the first "^" has no code and keeps the default colour. After a
            // "^", a leading digit is treated as a colour code and removed from the text. Digits
            // with no branch below, such as 8, also give the default colour.
            boolean partFollowsCaret = false;
            for (String part : parts) {
                Color thisPartForegroundColour = QualiTickerPrefs.LFSTEXTDEFAULTCOLOR;
                if (partFollowsCaret && part.length() > 0 && Character.isDigit(part.charAt(0))) {
                    String colourCode = "^" + part.charAt(0);
                    part = part.substring(1);
                    // Determine colour of the part
                    if (colourCode.equals("^0")) {
                        thisPartForegroundColour = QualiTickerPrefs.LFSTEXTBLACKCOLOR;
                    } else if (colourCode.equals("^7")) {
                        thisPartForegroundColour = QualiTickerPrefs.LFSTEXTWHITECOLOR;
                    } else if (colourCode.equals("^4")) {
                        thisPartForegroundColour = QualiTickerPrefs.LFSTEXTBLUECOLOR;
                    } else if (colourCode.equals("^2")) {
                        thisPartForegroundColour = QualiTickerPrefs.LFSTEXTGREENCOLOR;
                    } else if (colourCode.equals("^6")) {
                        thisPartForegroundColour = QualiTickerPrefs.LFSTEXTLIGHTBLUECOLOR;
                    } else if (colourCode.equals("^1")) {
                        thisPartForegroundColour = QualiTickerPrefs.LFSTEXTREDCOLOR;
                    } else if (colourCode.equals("^5")) {
                        thisPartForegroundColour = QualiTickerPrefs.LFSTEXTVIOLETCOLOR;
                    } else if (colourCode.equals("^3")) {
                        thisPartForegroundColour = QualiTickerPrefs.LFSTEXTYELLOWCOLOR;
                    } else if (colourCode.equals("^9")) {
                        // back to the default colour
                        thisPartForegroundColour = QualiTickerPrefs.LFSTEXTDEFAULTCOLOR;
                    }
                } else if (partFollowsCaret && part.length() > 0 && part.charAt(0) == 'v') {
                    // ^v is the code for a pipe character in the name, it keeps the previous colour
                    part = "|" + part.substring(1);
                    // "^v" carries no colour of its own, so it copies the last label's colour, or
                    // the default if it is the first label.
                    if (playerNameBox.getComponentCount() > 0) {
                        JLabel lastLabel = (JLabel) playerNameBox.getComponent(playerNameBox.getComponentCount() - 1);
                        thisPartForegroundColour = lastLabel.getForeground();
                    }
                }

                // Now add the stuff to the jlabel
                JLabel label = new JLabel(part);
                label.setForeground(thisPartForegroundColour);
                // Opaque labels paint the GUI background themselves rather than showing whatever
                // is behind the box.
                label.setOpaque(true);
                label.setBackground(VeltaVexGUI.BACKGROUND_COLOUR);
                playerNameBox.add(label);
                partFollowsCaret = true;
            }
            // Trailing glue pushes the labels to the left when the box is wider than the name.
            playerNameBox.add(Box.createHorizontalGlue());

            // store the created player name box for this rawPlayerName in the cache
            playerNameBoxCache.put(rawPlayerName, playerNameBox);

            return playerNameBox;
        }
	}

    public static BigDecimal roundBigDecimalTo2DP(BigDecimal bigDecimal) {
		return roundBigDecimal(bigDecimal, 2);
	}

	public static BigDecimal roundBigDecimal(BigDecimal bigDecimal, int numDp) {
		// ROUND_HALF_UP rounds ties away from zero, so 2.345 becomes 2.35.
		return bigDecimal.setScale(numDp, BigDecimal.ROUND_HALF_UP);
	}

    /**
     * Converts the raw speed value to metres per second
     * @param rawSpeed The speed from multicar info packets
     * @return the speed translated into metres per second
     */
    public static double getSpeedInMetresPerSecond(short rawSpeed){
        // a raw speed of 32768 is 100 metres / second
        return ((double)rawSpeed/32768) * 100;
    }

    /**
     * Just a little method to get the length of a 3d vector
     * @param x the x portion of our vector
     * @param y the y portion of our vector
     * @param z the z portion of our vector
     * @return the length of our vector
     */
    public static double getLengthOf3DVector(double x, double y, double z) {
        return (Math.sqrt(((x * x) + (y * y) + (z * z))));
    }

    private static void print(String message){
        VeltaVexStart.print(message);
    }
}
