/*
 * Judges connectivity by walking the device's network interfaces. Only being up and not being
 * loopback are checked; addresses and routes are not.
 */
package com.quarevio.ali;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether this device has a network to download from.
 */
final class NetworkUtil {
    private NetworkUtil() {}

    /** True when a network interface other than loopback is up. */
    static boolean isConnected() {
        try {
            // getNetworkInterfaces can return null, which makes Collections.list throw the
            // NullPointerException caught below.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException | NullPointerException e) {
            // No interfaces to list.
        }
        // Reached when no interface qualifies or when listing failed.
        return false;
    }
}
