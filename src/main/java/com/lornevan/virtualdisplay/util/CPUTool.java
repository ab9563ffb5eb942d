package com.lornevan.virtualdisplay.util;

import android.os.Build;

public class CPUTool {

    /**
     * True when this device's preferred ABI is x86 or x86_64.
     */
    public static boolean checkIfCPUx86() {
        return Build.SUPPORTED_ABIS.length > 0 && Build.SUPPORTED_ABIS[0].startsWith("x86");
    }
}
