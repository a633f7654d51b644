/*
 * Blocks the calling thread for delay milliseconds and then completes.
 */
package app.action;

import app.ble.ScannedDevice;

public class DelayAction extends BluetoothAction {

    /**
     * Milliseconds passed to Thread.sleep, which throws IllegalArgumentException for a negative
     * value.
     */
    public final long delay;
    public DelayAction(ScannedDevice device, float weight, long delay) {
        super(device, weight);
        this.delay = delay;
    }

    @Override
    public ActionResult performAction() {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // A cancelled delay fails, and the thread stays interrupted.
            Thread.currentThread().interrupt();
            return ActionResult.FAILED;
        }
        return ActionResult.COMPLETED;
    }
}
