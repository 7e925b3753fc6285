/*
 * Pairs an InSim response with the time it was received, given in nanoseconds by the caller; both
 * values are set once in the constructor.
 */
package veltavex.structures;

import net.sf.jinsim.response.InSimResponse;

public class ResponseAndTime {

    private InSimResponse response;
    private final long timePacketReceivedNs;
    public ResponseAndTime(InSimResponse response, long timePacketReceivedNs) {
        super();
        this.response = response;
        this.timePacketReceivedNs = timePacketReceivedNs;
    }
    public InSimResponse getResponse() {
        return response;
    }
    public long getTimePacketReceivedNs() {
        return timePacketReceivedNs;
    }
}
