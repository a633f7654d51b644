/*
 * Event constants for driving a state machine, one per step of the connection and handshake
 * exchange, ending with disconnect.
 */
package ble.protocol;

public enum ProtocolEvent implements Event {

    unexpectedResponse, connectedWithServices, writeAppProtocol, readProtocolInfo,
    receivedProtocolInfo, enableIndication, writeIddAndAt, writeIddAndAtAck,
    writeRandomSigned, writeRandomSignedAck, disconnect

}
