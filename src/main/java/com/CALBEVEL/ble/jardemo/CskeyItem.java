package com.CALBEVEL.ble.jardemo;

/**
 * One CS key of a firmware build: where it stands in the image and, once read from the target,
 * its bytes.
 */
public class CskeyItem {
    public String name;
    public int id;
    public int offset;
    public int length;
    /** length bytes, or null when length is 0 or less. */
    public byte[] value;

    public CskeyItem(String name, int id, int offset, int length) {
        this.name = name;
        this.id = id;
        this.offset = offset;
        this.length = length;
        this.value = length > 0 ? new byte[length] : null;
    }
}
