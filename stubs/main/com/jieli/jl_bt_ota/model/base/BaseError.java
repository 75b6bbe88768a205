package com.jieli.jl_bt_ota.model.base;

/**
 * Stand-in for the vendor OTA library, which no registry serves: an error with its code.
 */
public class BaseError {
    public static final int ERROR_SEND = 0x2001;
    public static final int ERROR_FILE = 0x2002;
    public static final int ERROR_DISCONNECTED = 0x2003;
    public static final int ERROR_VERIFY = 0x2004;

    private final int code;
    private final String message;

    public BaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
