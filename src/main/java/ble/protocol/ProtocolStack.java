package ble.protocol;

/**
 * The protocol stack: the SSP secure session on top of the tag-store command processor.
 */
public class ProtocolStack {

    private final SecurityProtocolLayer securityLayer;

    public ProtocolStack(ConnectionListener transport, SessionSource keySource) {
        this.securityLayer = new SecurityProtocolLayer(new ProtocolLayer(transport, keySource));
    }

    /**
     * Processes one SSP packet and returns the packet to answer with.
     */
    public byte[] process(byte[] packet) {
        return securityLayer.processPacket(packet);
    }
}
