/*
 * Holds a lock's address, serial number and signal strength, copied from a TesaLock or passed in
 * directly; only the address can be read back.
 */
package com.solravex.tesalocklibrary;

final class LockInRange
{
    private final String serialNumber;
    private final String address;

    /**
     * Built from a lock: its serial number, RSSI and address.
     */
    LockInRange(TesaLock tesaLock)
    {
        this.serialNumber = tesaLock.getSerialNumber();
        this.rssi = tesaLock.getRssi();
        this.address = tesaLock.getAddress();
    }

    /**
     * Arguments come in the order address, serial number, RSSI.
     */
    LockInRange(String address, String serialNumber, int rssi)
    {
        this.serialNumber = serialNumber;
        this.rssi = rssi;
        this.address = address;
    }

    String getAddress()
    {
        return address;
    }

    private int rssi;
}
