package com.solravex.tesalocklibrary;

final class FirmwareInfo2
{
    private final String path;
    private final String name;

    /**
     * Built from a lock: the serial number is stored as path, the RSSI as version, and
     * getAddress2() as name.
     */
    FirmwareInfo2(TesaLock tesaLock)
    {
        this.path = tesaLock.getSerialNumber();
        this.version = tesaLock.getRssi();
        this.name = tesaLock.getAddress2();
    }

    FirmwareInfo2(String filename, String path, int version)
    {
        this.path = path;
        this.version = version;
        this.name = filename;
    }

    String getName()
    {
        return name;
    }

    private int version;
}
