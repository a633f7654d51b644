/*
 * Translates each of the update task's connection states to the same-named update callback state,
 * falling back to UNKNOWN_STATE.
 */
package com.solravex.tesalocklibrary;

import java.util.HashMap;

abstract class StateMapper {

    /**
     * Filled once in the static initializer and only read afterwards; it covers all eight
     * ConnectionState values.
     */
    private static final HashMap<FirmwareUpdateTask.Listener.ConnectionState, FirmwareFinder.UpdateCallback.UpdateState> stateMap = new HashMap<>();

    static {
        stateMap.put(FirmwareUpdateTask.Listener.ConnectionState.CONNECTING, FirmwareFinder.UpdateCallback.UpdateState.CONNECTING);
        stateMap.put(FirmwareUpdateTask.Listener.ConnectionState.AUTHENTICATING, FirmwareFinder.UpdateCallback.UpdateState.AUTHENTICATING);
        stateMap.put(FirmwareUpdateTask.Listener.ConnectionState.SENDING_BOOTLOADER_FILE, FirmwareFinder.UpdateCallback.UpdateState.SENDING_BOOTLOADER_FILE);
        stateMap.put(FirmwareUpdateTask.Listener.ConnectionState.WRITING_BOOTLOADER_FILE, FirmwareFinder.UpdateCallback.UpdateState.WRITING_BOOTLOADER_FILE);
        stateMap.put(FirmwareUpdateTask.Listener.ConnectionState.SENDING_STACK_FILE, FirmwareFinder.UpdateCallback.UpdateState.SENDING_STACK_FILE);
        stateMap.put(FirmwareUpdateTask.Listener.ConnectionState.WRITING_STACK_FILE, FirmwareFinder.UpdateCallback.UpdateState.WRITING_STACK_FILE);
        stateMap.put(FirmwareUpdateTask.Listener.ConnectionState.SENDING_APP_FILE, FirmwareFinder.UpdateCallback.UpdateState.SENDING_APP_FILE);
        stateMap.put(FirmwareUpdateTask.Listener.ConnectionState.WRITING_APP_FILE, FirmwareFinder.UpdateCallback.UpdateState.WRITING_APP_FILE);
    }

    static FirmwareFinder.UpdateCallback.UpdateState mapState(FirmwareUpdateTask.Listener.ConnectionState state) {
        // containsKey guards the lookup, so a state with no entry, such as null (HashMap accepts a
        // null key but none is stored), yields UNKNOWN_STATE instead of null. Example:
        // WRITING_STACK_FILE maps to WRITING_STACK_FILE; null maps to UNKNOWN_STATE.
        return stateMap.containsKey(state) ? stateMap.get(state) : FirmwareFinder.UpdateCallback.UpdateState.UNKNOWN_STATE;
    }
}
