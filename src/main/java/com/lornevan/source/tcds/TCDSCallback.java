/*
 * Callback that reports a status flag with a path and a message.
 */
package com.lornevan.source.tcds;

public interface TCDSCallback {
    void callback(boolean status, String path, String message);
}
