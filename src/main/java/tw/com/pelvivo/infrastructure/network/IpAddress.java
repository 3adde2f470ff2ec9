/*
 * Finds an IPv4 address that other machines can use to reach this device. It walks each network
 * interface and each of its addresses in the order the platform lists them, and returns the first
 * match.
 */
package tw.com.pelvivo.infrastructure.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class IpAddress {
    /**
     * This device's first non-loopback IPv4 address, or the loopback address when it has none;
     * never null.
     */
    public static String getLocalIpAddress() {
        try {
            // getNetworkInterfaces may return null when there are no interfaces. Collections.list
            // then throws NullPointerException, which the catch turns into the loopback fallback.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException ignored) {
        }
        return "127.0.0.1";
    }
}
