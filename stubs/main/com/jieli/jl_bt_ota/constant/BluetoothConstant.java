package com.jieli.jl_bt_ota.constant;

import java.util.UUID;

/**
 * Stand-in for the vendor OTA library, which no registry serves: the OTA service, its
 * characteristics, and the message types of this stand-in's own packet format (see RcspOTA).
 */
public class BluetoothConstant {
    public static final UUID UUID_SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFICATION = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    /** Challenge out, the SHA-256 of it back. */
    public static final byte AUTH = 1;
    /** Request out, the device's info as JSON text back. */
    public static final byte INFO = 2;
    /** Firmware length and CRC32, four bytes each, big-endian; no answer. */
    public static final byte START = 3;
    /** Offset (four bytes) and the firmware bytes from there; no answer. */
    public static final byte BLOCK = 4;
    /** Request out, one byte back: 0 when the device got what START announced. */
    public static final byte VERIFY = 5;
    /** No answer: the device reboots. */
    public static final byte REBOOT = 6;
}
