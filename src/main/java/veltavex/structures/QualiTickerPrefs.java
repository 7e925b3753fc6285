/*
 * Holds the program's fixed name, version and text colours. Every other setting comes from a
 * Properties table that a static initializer fills once, on first use of the class, from
 * config.properties in the working directory. Each getter looks its key up on every call. If the
 * file cannot be read, only a console message is printed and the table stays empty. String getters
 * then return null (the admin password returns an empty string), boolean getters return false, and
 * number getters throw.
 */
package veltavex.structures;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import veltavex.VeltaVexStart;

/**
 * The settings, read once from the config file config.properties in the working directory.
 */
public class QualiTickerPrefs {

	/**
	 * The default colour is the same Color.black object as the black one, so an identity check
	 * cannot tell them apart.
	 */
	public static final Color LFSTEXTDEFAULTCOLOR = Color.black;
	public static final Color LFSTEXTBLACKCOLOR = Color.black;
	public static final Color LFSTEXTREDCOLOR = Color.red;
	public static final Color LFSTEXTGREENCOLOR = new Color(0, 150, 0);
	public static final Color LFSTEXTYELLOWCOLOR = new Color(190, 160, 0);
	public static final Color LFSTEXTBLUECOLOR = Color.blue;
	public static final Color LFSTEXTVIOLETCOLOR = new Color(150, 0, 150);
	public static final Color LFSTEXTLIGHTBLUECOLOR = new Color(0, 140, 200);
	public static final Color LFSTEXTWHITECOLOR = Color.white;

	private static final String CONFIG_FILE = "config.properties";

	private static final Properties prefs = new Properties();

	static {
		// Try-with-resources closes the stream whether or not load succeeds.
		try (FileInputStream in = new FileInputStream(CONFIG_FILE)) {
			prefs.load(in);
		} catch (IOException e) {
			VeltaVexStart.print("QualiTickerPrefs - could not read " + CONFIG_FILE + ": " + e.getMessage());
		}
	}

	public static String getApplicationName() {
		return "VeltaVex";
	}

	public static String getVersion() {
		return "1.0";
	}

	public static String getHostName() {
		return prefs.getProperty("hostName");
	}

	public static int getHostPort() {
		return getInt("hostPort");
	}

	public static String getAdminPassword() {
		return prefs.getProperty("adminPassword", "");
	}

	public static String getLFSDirectoryPath() {
		return prefs.getProperty("lfsDirectoryPath");
	}

	public static int getInSimBufferDelay() {
		return getInt("inSimBufferDelay");
	}

	public static int getUpdateLFSDisplayDelay() {
		return getInt("updateLFSDisplayDelay");
	}

	public static int getRequestCameraPositionDelay() {
		return getInt("requestCameraPositionDelay");
	}

	public static int getUpdateTrackMapDelay() {
		return getInt("updateTrackMapDelay");
	}

	/**
	 * Boolean.parseBoolean gives true only for the text true in any letter case; a missing key or
	 * any other text gives false.
	 */
	public static boolean getDrawTrackMap() {
		return Boolean.parseBoolean(prefs.getProperty("drawTrackMap"));
	}

	public static boolean getDisplayMessagePanel() {
		return Boolean.parseBoolean(prefs.getProperty("displayMessagePanel"));
	}

	public static boolean getShowGapAtLastSplit() {
		return Boolean.parseBoolean(prefs.getProperty("showGapAtLastSplit"));
	}

	/**
	 * Double.parseDouble throws NullPointerException when the key is missing, and
	 * NumberFormatException when its text is not a number.
	 */
	public static double getPercentageOfLapToCompleteBeforeDisplayingGap() {
		return Double.parseDouble(prefs.getProperty("percentageOfLapToCompleteBeforeDisplayingGap"));
	}

	public static int getNumberOfNodesForAverageGap() {
		return getInt("numberOfNodesForAverageGap");
	}

	public static String getNoLapsCompleted() {
		return prefs.getProperty("noLapsCompleted");
	}

	public static String getNoPlayerViewedString() {
		return prefs.getProperty("noPlayerViewed");
	}

	public static String getPlayerNotOnHotlapString() {
		return prefs.getProperty("playerNotOnHotlap");
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the key is missing (null) or not a whole
	 * number, so a bad port or delay fails in the caller.
	 */
	private static int getInt(String key) {
		return Integer.parseInt(prefs.getProperty(key));
	}
}
