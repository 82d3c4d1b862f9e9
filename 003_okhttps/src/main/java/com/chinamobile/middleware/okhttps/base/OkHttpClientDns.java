/*
 * A process-wide OkHttp Dns that resolves names with the platform resolver and reorders the result
 * by address family, reading a system secure setting on every lookup. getInstance lazily creates
 * the one instance and stores the latest Context in a static field, so getInstance must have been
 * called before lookup runs.
 */
package com.chinamobile.middleware.okhttps.base;

import android.content.Context;
import android.provider.Settings;

import com.chinamobile.middleware.okhttps.utils.L;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public class OkHttpClientDns implements Dns {
    /**
     * This field is static and replaced by every getInstance call; lookup needs it to be non-null.
     */
    private static Context mContext;
    private static OkHttpClientDns instance = null;
    private boolean isNetworkPriority = true;
    public static final String SECURE_DEFAULT_NETWORK_PRIORITY = "default_network_priority";

    public static OkHttpClientDns getInstance(Context context) {
        if (instance == null) {
            instance = new OkHttpClientDns();
        }
        mContext = context;
        return instance;
    }

    public boolean isNetworkPriority() {
        return isNetworkPriority;
    }

    public void setNetworkPriority(boolean networkPriority) {
        isNetworkPriority = networkPriority;
    }

    private static final Dns SYSTEM = Dns.SYSTEM;

    public OkHttpClientDns() {

    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // The secure setting defaults to 4 when absent. Only the value 6 puts IPv6 first.
        int priority = Settings.Secure.getInt(mContext.getContentResolver(), SECURE_DEFAULT_NETWORK_PRIORITY, 4);
        L.i("OkHttpDns priority：" + priority);
        // This throws UnknownHostException when the name cannot be resolved, and OkHttp then
        // reports the call as failed.
        List<InetAddress> inetAddresses = Arrays.asList(InetAddress.getAllByName(hostname));

        List<InetAddress> inetSortAddresses = new ArrayList<>();
        List<InetAddress> inetIpv6Addresses = new ArrayList<>();
        List<InetAddress> inetIpv4Addresses = new ArrayList<>();
        if (inetAddresses != null) {
            for (InetAddress inetAddress : inetAddresses) {
                L.i("OkHttpDns 访问到的ip地址：" + inetAddress.getHostAddress());
                String ip = inetAddress.getHostAddress();
                // Textual IPv6 addresses contain colons, while IPv4 dotted forms never do.
                if (ip.contains(":")) {
                    inetIpv6Addresses.add(inetAddress);
                } else {
                    inetIpv4Addresses.add(inetAddress);
                }
            }

            inetSortAddresses.clear();
            // 6 表示优先使用 IPv6 地址，其余情况优先使用 IPv4 地址
            if(priority == 6) {
                inetSortAddresses.addAll(inetIpv6Addresses);
                inetSortAddresses.addAll(inetIpv4Addresses);
            } else {
                inetSortAddresses.addAll(inetIpv4Addresses);
                inetSortAddresses.addAll(inetIpv6Addresses);
            }

            for (InetAddress inetAddress : inetSortAddresses) {
                String ip = inetAddress.getHostAddress();
                L.i("OkHttpDns 使用的排序后地址：" + ip);
            }
            // OkHttp tries the addresses in this order, so the preferred family is attempted
            // first.
            return inetSortAddresses;
        } else {
            return SYSTEM.lookup(hostname);
        }
    }
}
