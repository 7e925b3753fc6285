/*
 * Replacement for the InSim client library (net.sf.jinsim), written for this project from
 * its callers and the InSim protocol: IS_BTN, a button on LFS's screen.
 */
package net.sf.jinsim.request;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ButtonRequest extends InSimRequest {

	public static final byte BUTTON_STYLE_GREEN = 4;
	public static final byte BUTTON_STYLE_RED = 5;

	private byte connectionId;
	private byte requestInfo;
	private byte buttonStyle;
	private byte left;
	private byte top;
	private byte width;
	private byte height;
	private String text = "";

	public void setConnectionId(byte connectionId) {
		this.connectionId = connectionId;
	}

	public void setRequestInfo(byte requestInfo) {
		this.requestInfo = requestInfo;
	}

	public void setButtonStyle(byte buttonStyle) {
		this.buttonStyle = buttonStyle;
	}

	public void setLeft(byte left) {
		this.left = left;
	}

	public void setTop(byte top) {
		this.top = top;
	}

	public void setWidth(byte width) {
		this.width = width;
	}

	public void setHeight(byte height) {
		this.height = height;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public byte[] getBytes() {
		// the text takes at most 240 bytes with its closing zero; Size is a multiple of 4
		int textLength = Math.min(text.getBytes(StandardCharsets.ISO_8859_1).length + 1, 240);
		ByteBuffer packet = createPacket(12 + (textLength + 3) / 4 * 4, 45, requestInfo);
		packet.put(connectionId).put((byte) 0).put((byte) 0).put(buttonStyle).put((byte) 0);
		packet.put(left).put(top).put(width).put(height);
		putString(packet, 12, text, textLength);
		return packet.array();
	}
}
