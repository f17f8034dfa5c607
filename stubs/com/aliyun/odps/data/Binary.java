/*
 * Keeps and returns the given byte array.
 */
package com.aliyun.odps.data;

/**
 * Stand-in for the ODPS SDK class of the same name: a BINARY value, the bytes it was made with.
 */
public class Binary {
    private final byte[] data;

    public Binary(byte[] data) {
        this.data = data;
    }

    public byte[] data() {
        return data;
    }
}
