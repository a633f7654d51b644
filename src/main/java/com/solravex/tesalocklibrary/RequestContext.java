package com.solravex.tesalocklibrary;

import android.content.Context;

import app.action.BluetoothAction;
import app.action.EnableNotifyAction;
import app.action.ReadCharacteristicsAction;
import util.bytes.ByteUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * One door opening with a site's credential: subscribes to the lock, reads its firmware revision,
 * sends the client id, then the site's plan when there is one, then the site's key, and reads the
 * door's answer. The result is the door's message, or a TIMED_OUT one when no answer came.
 */
class RequestContext extends ItemListOperation {

    enum DoorState {
        OPENED,
        FAILED,
        BUSY,
        TIMED_OUT
    }

    private final Credential credential;
    private final byte[] clientId;
    private DoorMessage message;

    RequestContext(Context context, TesaLock session, Credential credential) throws ConnectionException {
        super(context, session, 8000, 8000);
        this.credential = credential;
        this.clientId = TesaMessagingService.getClientIdDigest(context);
    }

    /**
     * Reads the first packet of the door's answer. Byte 0 is the door state: 0x00 busy, 0x01
     * opened, 0x02 refused, 0x03 opened with a report whose length follows in bytes 1 and 2. The
     * last byte is the response code, as its position in DoorMessage.ResponseCode.
     */
    static DoorMessage parse(byte[] data) {
        DoorState state = DoorState.FAILED;
        if (data.length > 0 && data[0] == 0x00) {
            state = DoorState.BUSY;
        } else if (data.length > 0 && (data[0] == 0x01 || data[0] == 0x03)) {
            state = DoorState.OPENED;
        }
        DoorMessage.ResponseCode[] codes = DoorMessage.ResponseCode.values();
        int code = data.length > 1 ? data[data.length - 1] & 0xFF : codes.length;
        return new DoorMessage(data, state, code < codes.length ? codes[code] : DoorMessage.ResponseCode.UNKNOWN_RESPONSE);
    }

    @Override
    protected List<BluetoothAction> createItems(TesaLock session) {
        List<BluetoothAction> actions = new ArrayList<>();
        final ResponseReader reader = new ResponseReader(session, credential);
        reader.setListener(new ResponseReader.ResponseListener() {
            @Override
            public void onResponse(DoorMessage response) {
                message = response;
            }
        });
        HashMap<UUID, List<UUID>> revision = new HashMap<>();
        revision.put(TesaLock.deviceInformationService, Collections.singletonList(TesaLock.firmwareRevisionCharacteristic));
        ReadCharacteristicsAction versionAction = new ReadCharacteristicsAction(session.getDevice(), revision);
        versionAction.setReadListener(new ReadCharacteristicsAction.ReadListener() {
            @Override
            public void onValueRead(UUID service, UUID characteristic, byte[] data) {
                reader.setVersion(ByteUtils.bytesToHex(data));
            }
        });
        actions.add(new EnableNotifyAction(session.getDevice()));
        actions.add(versionAction);
        actions.add(new EncryptedMessage(session, clientId));
        if (credential.hasPlan()) {
            actions.add(new ChunkSender(session, credential));
        }
        actions.add(reader);
        return actions;
    }

    @Override
    public Object computeResult() {
        return message != null ? message
            : new DoorMessage(null, DoorState.TIMED_OUT, DoorMessage.ResponseCode.UNKNOWN_RESPONSE);
    }
}
