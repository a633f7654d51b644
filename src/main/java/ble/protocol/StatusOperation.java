/*
 * Operation with a public ProtocolError that flow listeners set on failure.
 */
package ble.protocol;

import errors.ProtocolError;

public abstract class StatusOperation extends Operation{
    public static final long serialVersionUID = 1L;

    public ProtocolError status;
}
