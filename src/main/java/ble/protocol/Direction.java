/*
 * Enum of the two directions, LEFT and RIGHT.
 */
package ble.protocol;

public enum Direction {
    LEFT,
    RIGHT
}
