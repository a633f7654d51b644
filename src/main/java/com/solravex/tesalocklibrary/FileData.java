package com.solravex.tesalocklibrary;

/**
 * A file given by path, by bytes or both; hasData only reports whether bytes are present.
 */
final class FileData {


    private final String path;
    private final byte[] data;

    private final String name;

    FileData(String name, String path, byte[] data) {
        this.path = path;
        this.data = data;
        this.name = name;
    }

    String getPath() {
        return path;
    }

    byte[] getData() {
        return data;
    }

    boolean hasData() {
        return data != null;
    }

    public String getName() {
        return name;
    }
}
