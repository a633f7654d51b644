package ble.protocol;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

/**
 * Card emulation: a lock's reader selects the application, then its APDUs go through the
 * ISO-7816-4 layer to the protocol stack.
 */
public class CardEmulationService extends HostApduService {

    private final StackVersionDetector detector = new StackVersionDetector();
    private Channel channel;

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        // SELECT (CLA 00, INS A4) announces the stack version and starts a new channel.
        if (apdu.length > 1 && apdu[0] == 0x00 && apdu[1] == (byte) 0xA4) {
            StackVersionDetector.StackVersion version = detector.detectStack(apdu);
            channel = null;
            if (version == StackVersionDetector.StackVersion.STACK_0100) {
                try {
                    channel = new Iso7816Layer(version);
                } catch (StackException e) {
                    return Iso7816Layer.errorResponse();
                }
            }
            return version.getResponseCode();
        }
        if (channel == null) {
            return Iso7816Layer.errorResponse();
        }
        return channel.transceive(apdu);
    }

    @Override
    public void onDeactivated(int reason) {
        if (channel != null) {
            // finishOperation() hands the session's result to HceConfig's listener and close()
            // releases the stack.
            channel.finishOperation();
            channel.close();
            channel = null;
        }
    }
}
