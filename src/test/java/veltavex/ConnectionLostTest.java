package veltavex;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import net.sf.jinsim.PacketType;
import net.sf.jinsim.SimpleClient;
import net.sf.jinsim.TCPChannel;
import net.sf.jinsim.response.InSimResponse;

/**
 * When LFS closes the connection, the program shows a dialog and exits; this checks the packet
 * that leads there: the end of the socket reaches the program's listener as a CLOSE packet.
 */
public class ConnectionLostTest {

	@Test
	public void closedConnectionReachesTheProgramAsClose() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			BlockingQueue<InSimResponse> received = new LinkedBlockingQueue<InSimResponse>();
			SimpleClient client = new SimpleClient();
			client.addListener(received::add);
			client.connect(new TCPChannel("localhost", server.getLocalPort()), "", "test", (short) 0, 0, 0);
			Socket lfs = server.accept();
			new DataInputStream(lfs.getInputStream()).readFully(new byte[44]);
			lfs.getOutputStream().write(InSimPackets.state(2));
			lfs.close();
			assertEquals(PacketType.STATE, received.poll(5, TimeUnit.SECONDS).getPacketType());
			assertEquals(PacketType.CLOSE, received.poll(5, TimeUnit.SECONDS).getPacketType());
		}
	}
}
