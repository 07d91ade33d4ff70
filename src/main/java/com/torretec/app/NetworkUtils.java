package com.torretec.app;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils {
  /**
   * Whether the device has a network interface that is up and is not loopback.
   */
  static boolean isAvailable() {
    try {
      // getNetworkInterfaces can return null, and Collections.list then throws the
      // NullPointerException caught below.
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (networkInterface.isUp() && !networkInterface.isLoopback()) {
          return true;
        }
      }
    } catch (SocketException | NullPointerException exception) {
      // No interfaces could be listed.
    }
    return false;
  }
}
