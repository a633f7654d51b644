package ble.protocol;

import android.content.Context;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

/**
 * The flow for a lock heard through its BLUEnet advert, whose command byte names the protocol
 * version it speaks (1 for 0100, 2 for 0200, the ones {@link BleDevice#isUsable()} lets through):
 * connects as {@link GattProtocolSession} does, but takes the version from the advert instead of
 * reading it from the lock.
 */
public class BluenetProtocolSession extends GattProtocolSession {

    private BleDevice device;

    public BluenetProtocolSession(Context context, JustinBleService service, BleDevice device) {
        super(context, service, device);
        this.device = device;
    }

    @Override
    public void setDevice(BleDevice device) {
        super.setDevice(device);
        this.device = device;
    }

    @Override
    protected void prepareFlow() {
        super.prepareFlow();

        pipeline.addListener(ProtocolState.READ_PROTOCOL_INFO, new StateListener<VersionOperation>() {
            @Override
            public void onState(VersionOperation operation) throws ProtocolException {
                operation.lockVersion = String.format("%02X00", device.getAdvertisement().getCommand());
                operation.perform(ProtocolEvent.receivedProtocolInfo);
            }
        });
    }
}
