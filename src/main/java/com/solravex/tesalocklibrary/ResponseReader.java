/*
 * Writes the credential's key and then assembles one lock reply from the first notified packet
 * plus any later packets. The first packet is parsed into a DoorMessage and may announce a length.
 * Later packets count that length down and append their bytes to a hex buffer. When the reply is
 * complete, the listener receives the message with the buffered bytes and is then dropped.
 * setVersion must be called before the first packet arrives for length handling to apply.
 */
package com.solravex.tesalocklibrary;

import android.text.TextUtils;

import app.action.AwaitResponseAction;
import app.action.BluetoothAction;
import util.bytes.ByteUtils;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

final class ResponseReader extends AwaitResponseAction
{
    private byte[] key;
    private TesaLock session;
    private String firmwareVersion = null;
    /**
     * This flag flips once, so only the first packet is parsed as the header.
     */
    private AtomicBoolean firstPacket = new AtomicBoolean(true);
    private ResponseListener responseListener;
    private boolean complete = false;
    private DoorMessage response = null;
    /**
     * Both stay null unless the first packet announced a length, and then the reply is treated as
     * complete after one packet.
     */
    private Long remaining = null;
    private Long total = null;
    private int lastChunkLength;
    private StringBuilder buffer = new StringBuilder();

    ResponseReader(TesaLock session, Credential credential)
    {
        super(session.getDevice(), TesaLock.lockService, TesaLock.statusCharacteristic, TesaLock.lockService, TesaLock.keyCharacteristic);
        this.session = session;
        // The credential's key is decoded from hex to form the request payload.
        this.key = ByteUtils.hexToBytes(credential.getKey());
    }

    @Override
    public BluetoothAction.ActionResult handleResponse(byte[] data)
    {
        lastChunkLength = data.length;
        boolean lengthKnown = false;
        if (firstPacket.get())
        {
            firstPacket.set(false);
            response = RequestContext.parse(data);
            if (firmwareVersion != null && !TextUtils.isEmpty(firmwareVersion))
            {
                try {
                    int version = Integer.parseInt(firmwareVersion);
                    if (version >= 520 && data[0] > 0x02) {
                        lengthKnown = true;
                        // Bytes 1 and 2 are read as a big-endian length through their hex form:
                        // 0x01, 0x2C gives "012C", which is 300.
                        remaining = Long.parseLong(ByteUtils.bytesToHex(Arrays.copyOfRange(data, 1, 3)), 16);
                        total = remaining;
                    }
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Without a known length, the first packet alone completes the reply and the buffer
            // stays empty.
            complete = !lengthKnown || remaining == 0;
        }
        else {
            if (remaining != null && remaining > 0) {
                Long newLength;
                // Bytes beyond the announced length are dropped: with 5 remaining, a 20-byte
                // packet is cut to 5 and remaining becomes 0.
                if (remaining < data.length) {
                    newLength = 0L;
                    data = Arrays.copyOf(data, remaining.intValue());
                }
                else {
                    newLength = remaining - data.length;
                }
                remaining = newLength;
                buffer.append(ByteUtils.bytesToHex(data));
            }
            complete = remaining == null || remaining < 1;
        }
        if (responseListener != null && response != null && complete)
        {
            response.setResponse(ByteUtils.hexToBytes(buffer.toString()));
            if (response.getType() == RequestContext.DoorState.OPENED)
            {
                int length = response.getResponse().length;
            }
            responseListener.onResponse(response);
        }
        // Clearing the listener ensures later packets cannot notify it again.
        if (complete) responseListener = null;
        return complete ? BluetoothAction.ActionResult.COMPLETED : BluetoothAction.ActionResult.PARTIAL_RESULT;
    }

    void setListener(ResponseListener listener)
    {
        responseListener = listener;
    }

    public void setVersion(String version)
    {
        firmwareVersion = version;
    }

    @Override
    public byte[] buildPayload()
    {
        return (session != null) ? session.encryptClaveAndNotify(key) : this.key;
    }

    @Override
    public double getDefaultWeight() {
        double baseWeight = 300.0;
        // While bytes remain, the weight is the last packet's share of the total times 300: a
        // 20-byte packet of 300 gives 20.
        return (remaining != null && remaining != 0) ?
                lastChunkLength * baseWeight / total.doubleValue() : baseWeight;
    }

    @Override
    public double getBaseWeight() {
        return 300.0;
    }

    interface ResponseListener
    {
        void onResponse(DoorMessage response);
    }
}
