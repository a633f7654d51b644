package ble.protocol;

/**
 * Logging facade of the protocol stack.
 */
public interface Logger {

    void debug(String message);

    void info(String message);

    void warn(String message);

    void warning(String message, Throwable t);

    void verbose(String message);

    void error(String message, Throwable t);

    default void error(String message) {
        error(message, null);
    }
}
