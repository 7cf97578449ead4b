/*
 * Finds the device's address on the local network for the status label.
 */
package com.telvenia.app.utils

import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkHelper {

    /**
     * First IPv4 address of an interface that is up and not loopback, or null.
     */
    fun getLocalIpAddress(): String? = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    } catch (e: Exception) {
        null
    }
}
