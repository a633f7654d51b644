package ble.protocol;

/**
 * An event that moves a {@link StateMachine} from one state to another. An enum satisfies this
 * through Enum.name() with no extra code.
 */
public interface Event {

    String name();
}
