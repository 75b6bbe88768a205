package com.jieli.jl_bt_ota.util;

/**
 * Stand-in for the vendor OTA library, which no registry serves: the library's log lines go to
 * the output that the app sets, and nowhere while none is set.
 */
public class JL_Log {
    public interface ILogOutput {
        void output(String content);
    }

    private static ILogOutput logOutput;

    public static void setLogOutput(ILogOutput output) {
        logOutput = output;
    }

    public static void i(String tag, String message) {
        if (logOutput != null) {
            logOutput.output(tag + ": " + message);
        }
    }
}
