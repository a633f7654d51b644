package ble.protocol;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Two independent flags, each atomic on its own for cross-thread visibility. Setting both is not
 * one atomic step, so a reader may see them mixed.
 */
public class ConnectionState {
    private Logger log = LoggerFactory.getLogger(ConnectionState.class);

    /**
     * Whether the channels are connected
     */
    private AtomicBoolean connected = new AtomicBoolean();

    /**
     * Whether a flow running
     */
    private AtomicBoolean running = new AtomicBoolean();

    /**
     * Set the connected flag
     */
    public void setConnected(boolean connected) {
        log.debug("SetConnected: " + connected);
        this.connected.set(connected);
    }

    /**
     * Check if connected
     *
     * @return whether connected
     */
    public boolean getConnected() {
        return this.connected.get();
    }

    /**
     * Set the running flag
     */
    public void setRunning(boolean running) {
        log.debug("SetRunning: " + running);
        this.running.set(running);
    }

    /**
     * Check if running
     *
     * @return whether running
     */
    public boolean getRunning() {
        return this.running.get();
    }

}
