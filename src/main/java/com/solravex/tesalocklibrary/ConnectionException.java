package com.solravex.tesalocklibrary;

/**
 * Thrown when a lock operation cannot start, for example because the client id it needs has not
 * been received yet.
 */
class ConnectionException extends Exception {
    ConnectionException(String message) {
        super(message);
    }
}
