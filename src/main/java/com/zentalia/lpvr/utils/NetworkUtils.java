package com.zentalia.lpvr.utils;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.util.Collections;

public class NetworkUtils {
    /** The setting that points every fixed server address at another server, e.g. http://127.0.0.1:8099. */
    private static final String SERVER_PROPERTY = "lpvr.server";

    /** fixedUrl with its scheme://host[:port] replaced by the lpvr.server setting when that is set. */
    public static String serverUrl(String fixedUrl) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return fixedUrl;
        }
        int pathStart = fixedUrl.indexOf('/', fixedUrl.indexOf("://") + 3);
        return server + (pathStart < 0 ? "" : fixedUrl.substring(pathStart));
    }

    /** The host of the lpvr.server setting when that is set, else fixedHost. */
    public static String serverHost(String fixedHost) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return fixedHost;
        }
        return URI.create(server).getHost();
    }

    /** The first IPv4 address that is not a loopback address, or null. */
    public static String getIPAddress(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The Wi-Fi MAC address; Android 6 and later hide it from apps and give 02:00:00:00:00:00. */
    public static String getMacAddress(Context context) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac != null) {
                StringBuilder builder = new StringBuilder();
                for (byte b : mac) {
                    builder.append(builder.length() == 0 ? "" : ":").append(String.format("%02x", b));
                }
                return builder.toString();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }
}
