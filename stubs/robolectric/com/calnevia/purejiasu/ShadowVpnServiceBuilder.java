// Stand-in for the phone's tun device, which belongs to Android, not to this project: a Robolectric
// shadow of VpnService.Builder, named in robolectric.properties. The String overloads, which need
// Android's numeric address parser, hand on to the InetAddress ones; establish() opens a temporary
// file as the device and hands out its real descriptor.
package com.calnevia.purejiasu;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** Devices stay open once their descriptor is detached: whoever took it closes it. */
    private static final List<ParcelFileDescriptor> DETACHED = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File file = File.createTempFile("tun", null);
        file.deleteOnExit();
        ParcelFileDescriptor device = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        return new ParcelFileDescriptor(device) {
            @Override
            public int detachFd() {
                DETACHED.add(device);
                return device.getFd();
            }
        };
    }
}
