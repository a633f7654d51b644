package ble.protocol;

/**
 * Hands out the stack's loggers; the stack ships with logging off, so each one is a {@link NullLogger}.
 */
public class LoggerFactory {

    private static final Logger LOGGER = new NullLogger();

    public static Logger getLogger(Class<?> type) {
        return LOGGER;
    }
}
