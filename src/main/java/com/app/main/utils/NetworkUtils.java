package com.app.main.utils;

/**
 * Address checks for the addresses this phone shows in its QR code.
 */
public class NetworkUtils {

    /**
     * True for a dotted IPv4 address, four numbers 0-255 (e.g. "192.168.1.5"); false for IPv6
     * addresses, names, null and anything else.
     */
    public static boolean isValidIpAddress(String address) {
        if (address == null) {
            return false;
        }
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                if (!Character.isDigit(part.charAt(i))) {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
