package com.jieli.jl_bt_ota.util;

import java.io.File;

/**
 * Stand-in for the vendor OTA library, which no registry serves.
 */
public class FileUtil {
    public static boolean checkFileExist(String path) {
        return path != null && new File(path).isFile();
    }
}
