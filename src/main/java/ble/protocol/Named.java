package ble.protocol;

/**
 * An enum satisfies this through Enum.name() with no extra code.
 */
public interface Named {

    /**
     * Obtain a name for this object
     *
     * @return a string representing the name
     */
    String name();
}
