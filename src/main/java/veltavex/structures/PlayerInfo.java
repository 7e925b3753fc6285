package veltavex.structures;

import net.sf.jinsim.response.NewPlayerResponse;

/**
 * A player in the session, as its new player packet gave it. Two PlayerInfos for the same
 * player ID, connection and name are equal, so a repeated new player packet keeps the same
 * map keys.
 */
public class PlayerInfo {

	private final byte playerID;
	private final byte connectionID;
	private final String playerName;

	public PlayerInfo(NewPlayerResponse player) {
		playerID = player.getPlayerId();
		connectionID = player.getConnectionId();
		playerName = player.getPlayerName();
	}

	public byte getPlayerID() {
		return playerID;
	}

	public byte getConnectionID() {
		return connectionID;
	}

	public String getPlayerName() {
		return playerName;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PlayerInfo)) {
			return false;
		}
		PlayerInfo other = (PlayerInfo) o;
		return playerID == other.playerID && connectionID == other.connectionID && playerName.equals(other.playerName);
	}

	@Override
	public int hashCode() {
		return playerID * 31 + playerName.hashCode();
	}
}
