/*
 * Asks the device for a new MTU and waits up to 8 seconds for the MTU-changed callback, which
 * stores the negotiated value in mtuResult.
 */
package app.action;

import app.ble.ScannedDevice;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class MtuRequestAction extends BluetoothAction {

    /**
     * Value reported by the callback. It may differ from the requested mtu and stays unchanged
     * when no callback arrives.
     */
    public int mtuResult;
    public final long replyTimeout;
    public static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    public final int mtu;
    public ActionResult result = ActionResult.FAILED;

    public long startTime = 0;

    /**
     * Accepts 23 to 512 inclusive and throws IllegalArgumentException otherwise.
     */
    public MtuRequestAction(ScannedDevice device, int mtu) {
        super(device, 40);
        if (mtu > 512) {
            throw new IllegalArgumentException("MAX MTU is" + 512);
        } else if (mtu < 23) {
            throw new IllegalArgumentException("MIN MTU is" + 23);
        }
        this.mtu = mtu;
        this.replyTimeout = 8 * 1000;
    }

    @Override
    public ActionResult performAction() {
        final Semaphore semaphore = new Semaphore(0);
        // Reset so a reused instance does not keep an earlier result.
        result = ActionResult.FAILED;
        device.setMtuListener(new ScannedDevice.MtuListener(){
            @Override
            public void onMtuChanged(int mtu) {
                mtuResult = mtu;
                semaphore.release();
                long endTime = System.currentTimeMillis();
                new StringBuilder("Total time ").append(endTime - startTime).append("ms").toString();
            }
        });
        startTime = System.currentTimeMillis();
        // When requestMtu returns false, the action completes at once without waiting or setting
        // progress.
        if(device.requestMtu(mtu)) {
            try {
                // An expired wait gives TIMED_OUT without disconnecting; an interrupted wait gives
                // FAILED.
                if(!semaphore.tryAcquire(replyTimeout,timeUnit)){
                    result = ActionResult.TIMED_OUT;
                }
                else{
                    result =ActionResult.COMPLETED;
                    setProgress(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                result = ActionResult.FAILED;
            }
            return result;
        }
        return ActionResult.COMPLETED;
    }

}
