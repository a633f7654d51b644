package app.action;

import app.ble.ScannedDevice;

/**
 * Polls isConnected() every 50 ms until it reports false or waitTimeout ms have passed.
 */
public class WaitDisconnectAction extends BluetoothAction {

    public final long waitTimeout;
    public WaitDisconnectAction(ScannedDevice device, float weight, long timeoutMS) {
        super(device, weight);
        this.waitTimeout = timeoutMS;
    }

    @Override
    public ActionResult performAction() {
        long startTime = System.currentTimeMillis();
        // Stays TIMED_OUT when time runs out; an interrupted sleep gives FAILED.
        ActionResult result = ActionResult.TIMED_OUT;
        try {
            while ((System.currentTimeMillis() - startTime) < waitTimeout) {
                if (!device.isConnected()) {
                    result = ActionResult.COMPLETED;
                    break;
                } else {
                    Thread.sleep(50);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            result = ActionResult.FAILED;
            Thread.currentThread().interrupt();
        }
        return result;
    }
}
