package device;

import android.nfc.cardemulation.HostApduService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.bytes.ByteUtils;

/**
 * Stand-in for a lock's NFC reader (a device that can't run here). It plays the lock's side
 * against the app's card-emulation service: selects the application, asks for a key (OPEN), runs
 * the SSP handshake with the key's kN, sends tag-store commands inside the secure session as
 * ISO-7816-4 APDUs (chained requests, GET RESPONSE), writes its audit and closes with its result
 * ({@link LockProtocol}).
 */
public class LockReader extends LockProtocol {

    /** The application id (res/xml/apduservice.xml) followed by the stack version 0100. */
    public static final byte[] AID = ByteUtils.hexToBytes("F04B4E4F434B0100");

    private final HostApduService card;
    private final int frameSize;
    private final List<String> exchange = new ArrayList<>();

    /**
     * @param frameSize the most data bytes the reader puts in one APDU and asks back (Le)
     */
    public LockReader(HostApduService card, int frameSize) {
        this.card = card;
        this.frameSize = frameSize;
    }

    /** Each APDU sent ("> ") and each answer ("< "), in hex. */
    public List<String> getExchange() {
        return exchange;
    }

    /**
     * One opening of the door doorId: select, OPEN the key, SSP handshake, read the key's serial
     * number and doors, write the audit, CLOSE with the result, end the field.
     *
     * @return the result (ACCEPTED or REJECTED), or the card's error code for OPEN
     */
    public byte unlock(byte[] keyId, byte[] kn, byte doorId) {
        select(AID);
        byte open = open(keyId);
        if (open != 0) {
            deactivate();
            return open;
        }
        byte result = openDoor(kn, doorId);
        deactivate();
        return result;
    }

    public boolean select(byte[] aid) {
        sessionKey = null;
        byte[] answer = apdu(concat(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) aid.length}, aid));
        return answer.length == 2 && answer[0] == (byte) 0x90 && answer[1] == 0x00;
    }

    /** OPEN the key with that 8-byte id, before the secure session; returns the card's result code. */
    public byte open(byte[] keyId) {
        return command(concat(new byte[]{0x00}, keyId))[0];
    }

    public void deactivate() {
        card.onDeactivated(HostApduService.DEACTIVATION_DESELECTED);
    }

    /** Sends one SSP packet, chained over several APDUs when long, and gathers the answer. */
    @Override
    protected byte[] transceive(byte[] packet) {
        int offset = 0;
        for (; packet.length - offset > frameSize; offset += frameSize) {
            byte[] chunk = Arrays.copyOfRange(packet, offset, offset + frameSize);
            expectStatus(apdu(concat(new byte[]{0x10, (byte) 0xC2, 0x00, 0x00, (byte) frameSize}, chunk)), 0x90);
        }
        byte[] last = Arrays.copyOfRange(packet, offset, packet.length);
        byte[] answer = apdu(concat(concat(new byte[]{0x00, (byte) 0xC2, 0x00, 0x00, (byte) last.length}, last),
                new byte[]{(byte) frameSize}));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (expectStatus(answer, 0x61)) {
            out.write(answer, 0, answer.length - 2);
            answer = apdu(new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, (byte) frameSize});
        }
        out.write(answer, 0, answer.length - 2);
        return out.toByteArray();
    }

    /** Whether the status word is "more data" (61xx, when allowed); anything but 9000 else throws. */
    private boolean expectStatus(byte[] answer, int allowed) {
        int sw1 = answer[answer.length - 2] & 0xFF;
        if (sw1 == 0x61 && allowed == 0x61) {
            return true;
        }
        if (sw1 != 0x90 || answer[answer.length - 1] != 0) {
            throw new IllegalStateException("Card answered " + ByteUtils.bytesToHex(answer));
        }
        return false;
    }

    private byte[] apdu(byte[] command) {
        exchange.add("> " + ByteUtils.bytesToHex(command));
        byte[] answer = card.processCommandApdu(command, null);
        exchange.add("< " + ByteUtils.bytesToHex(answer));
        return answer;
    }
}
