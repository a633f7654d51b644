package app.action;

import app.ble.ScannedDevice;

/**
 * Polls isConnected() every 50 ms until it reports false or timeout6 ms have passed.
 */
public class WaitDisconnectAction extends BluetoothAction {

    public final ScannedDevice manager2;
    public final long timeout6;
    public WaitDisconnectAction(ScannedDevice manager, float weight, long timeoutMS) {
        super(manager, weight);
        this.timeout6 = timeoutMS;
        this.manager2 = manager;
    }

    @Override
    public ActionResult performAction() {
        long startTime = System.currentTimeMillis();
        // Stays TIMED_OUT when time runs out; an interrupted sleep gives FAILED.
        ActionResult result = ActionResult.TIMED_OUT;
        try {
            while ((System.currentTimeMillis() - startTime) < timeout6) {
                if (!manager2.isConnected()) {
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
