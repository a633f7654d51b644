package ble.protocol;

import java.util.Arrays;

/**
 * Detects the stack version announced in the initial ISO-7816-4 SELECT AID
 * command.
 *
 */
public class StackVersionDetector {

    private Logger log = LoggerFactory.getLogger(StackVersionDetector.class);

    /**
     * Utility method to retrieve the last two bytes of a packet
     *
     * @param rawBytes Raw packet in bytes.
     * @return the last two bytes of the packet.
     */
    private byte[] lastTwoBytes(byte[] rawBytes) {
        byte[] toReturn = new byte[2];
        System.arraycopy(rawBytes, rawBytes.length - 2, toReturn, 0, 2);

        return toReturn;
    }

    /**
     * Parses an ISO-7816-4 SELECT AID message.
     * @param payload the raw payload to be parsed.
     * @return Returns the stack version that was announced.
     */
    private StackVersion parseSelectAid(byte[] payload) {
        // CLA field
        if (payload.length < 5) {
            throw new RuntimeException("Invalid ISO-7816-4 packet length");
        }
        if ((payload[0] != 0x00)) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet");
        }

        // INS field - SELECT is X'A4'.
        if (payload[1] != (byte)0xA4) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet");
        }

        // P1 + P2 fields
        if (payload[2] != 0x04) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID P1 byte");
        }
        if (payload[3] != 0x00) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID P2 byte");
        }

        // LC field
        int lc = payload[4] & 0xFF;
        if (lc < 1) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID Lc byte");
        }

        // Check lc field against the packet length
        if (payload.length != lc + 5) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet length");
        }

        byte[] stackReceived = lastTwoBytes(payload);

        // Compare with expected stack version
        if (java.util.Arrays.equals(stackReceived, util.bytes.ByteUtils.hexToBytes(StackVersion.STACK_0100.hexValue))) {
            log.debug("Select stack version is 0100");
            return StackVersion.STACK_0100;
        }
        else {
            log.debug("Unknown stack version announced: " + ByteUtils.toHexString(stackReceived));
            return StackVersion.STACK_UNKNOWN;
        }
    }

    /**
     * Detects the stack to use depending on the SELECT AID packet received.
     * @param response Packet received.
     * @return Returns the stack version that was detected.
     */
    public StackVersion detectStack(byte[] response) {
        try {
            return parseSelectAid(response);
        } catch (Exception e) {
            log.error("Error determining stack version: " + e.getLocalizedMessage());
            return StackVersion.STACK_UNKNOWN;
        }
    }

    /**
     * Possible stack versions.
     */
    public enum StackVersion {
        STACK_UNKNOWN("FFFF"),
        STACK_0100("0100");

        private final String hexValue;

        /**
         * Hidden constructor.
         */
        StackVersion(String hexValue) {
            this.hexValue = hexValue;
        }

        /**
         * Returns the response code of the stack version.
         */
        public byte[] getResponseCode(){
            if (this == STACK_0100) {
                return new byte[] { (byte)0x90, (byte)0x00 };
            }
            else {
                return new byte[] { (byte)0x6F, (byte)0x00 };
            }
        }
    }
}
