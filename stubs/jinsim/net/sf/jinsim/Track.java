/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: the LFS track configurations, by the short name that
 * IS_RST and IS_STA carry.
 */
package net.sf.jinsim;

public enum Track {
	BLACKWOOD_GP("Blackwood GP Track", "BL1"),
	BLACKWOOD_RALLY_CROSS("Blackwood Rallycross", "BL2"),
	BLACKWOOD_CAR_PARK("Blackwood Car Park", "BL3"),
	SOUTH_CITY_CLASSIC("South City Classic", "SO1"),
	SOUTH_CITY_SPRINT_1("South City Sprint Track 1", "SO2"),
	SOUTH_CITY_SPRINT_2("South City Sprint Track 2", "SO3"),
	SOUTH_CITY_LONG("South City City Long", "SO4"),
	SOUTH_CITY_TOWN_COURSE("South City Town Course", "SO5"),
	SOUTH_CITY_CHICANE_ROUTE("South City Chicane Route", "SO6"),
	FERN_BAY_CLUB("Fern Bay Club", "FE1"),
	FERN_BAY_GREEN("Fern Bay Green Track", "FE2"),
	FERN_BAY_GOLD("Fern Bay Gold Track", "FE3"),
	FERN_BAY_BLACK("Fern Bay Black Track", "FE4"),
	FERN_BAY_RALLY_CROSS("Fern Bay Rallycross", "FE5"),
	FERN_BAY_RALLY_CROSS_GREEN("Fern Bay RallyX Green", "FE6"),
	AUTOCROSS("Autocross", "AU1"),
	SKIP_PAD("Skid Pad", "AU2"),
	DRAG_STRIP("Drag Strip", "AU3"),
	EIGHT_LANE_DRAG("Eight Lane Drag Strip", "AU4"),
	KYOTO_OVAL("Kyoto Ring Oval", "KY1"),
	KYOTO_NATIONAL("Kyoto Ring National", "KY2"),
	KYOTO_GP_LONG("Kyoto Ring GP Long", "KY3"),
	WESTHILL_INTERNATIONAL("Westhill International", "WE1"),
	ASTON_CADET("Aston Cadet", "AS1"),
	ASTON_CLUB("Aston Club", "AS2"),
	ASTON_NATIONAL("Aston National", "AS3"),
	ASTON_HISTORIC("Aston Historic", "AS4"),
	ASTON_GRAND_PRIX("Aston Grand Prix", "AS5"),
	ASTON_GRAND_TOURING("Aston Grand Touring", "AS6"),
	ASTON_NORTH("Aston North", "AS7");

	private final String name;
	private final String shortname;

	private Track(String name, String shortname) {
		this.name = name;
		this.shortname = shortname;
	}

	public String getName() {
		return name;
	}

	public String getShortname() {
		return shortname;
	}

	/**
	 * @return the track with this short name, or null for one that is not listed
	 */
	public static Track getTrackByShortName(String shortname) {
		for (Track track : values()) {
			if (track.shortname.equals(shortname)) {
				return track;
			}
		}
		return null;
	}
}
