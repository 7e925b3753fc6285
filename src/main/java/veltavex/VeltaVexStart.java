package veltavex;

import veltavex.models.TrackModel;

/**
 * Starts the program: the settings are read from config.properties when QualiTickerPrefs is
 * first used, the LFS folder is checked, then VeltaVex connects to LFS and opens the window.
 */
public class VeltaVexStart {

	public static void main(String[] args) {
		TrackModel.checkSMXFolderPath();
		new VeltaVex();
	}

	public static void print(String msg) {
		System.out.println(msg);
	}
}
