/*
 * Immutable, serializable holder for a firmware file's name, local path and checksum; only the
 * name is public, while path and checksum stay package-private for the update task.
 */
package com.solravex.tesalocklibrary;

import java.io.Serializable;

public final class FirmwareInfo implements Serializable {

    private final String fileName;
    private final String filePath;
    private final String checksum;

    FirmwareInfo(String fileName, String filePath, String checkSum){
        this.fileName = fileName;
        this.filePath = filePath;
        this.checksum = checkSum;
    }

    String getChecksum() {
        return checksum;
    }

    String getPath() {
        return filePath;
    }

    public String getName(){
        return fileName;
    }
}
