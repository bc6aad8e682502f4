package com.bridator.cli;

import com.bridator.cli.utils.DefaultSystemWrapper;
import com.bridator.cli.utils.SystemWrapper;

import java.io.IOException;
import java.net.InetSocketAddress;

public class Bootstrap {

    static final String DEFAULT_ADDR = "127.0.0.1";
    static final int DEFAULT_PORT = 8080;

    static InetSocketAddress[] inetAddrs;
    static SystemWrapper w = new DefaultSystemWrapper();

    public static void main(String[] args) {

        if (args == null || args.length == 0) {
            inetAddrs = new InetSocketAddress[] { new InetSocketAddress(DEFAULT_ADDR, DEFAULT_PORT) };
        }
        else {

            // Only args[0] is read; "hostA:9000,hostB:9001" yields two addresses tried in that
            // order, and a non-numeric port makes parseInt throw NumberFormatException.
            String[] addresses = args[0].split(",");
            inetAddrs = new InetSocketAddress[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                String[] parts = addresses[i].split(":");
                inetAddrs[i] = new InetSocketAddress(parts[0], Integer.parseInt(parts[1]));
            }
        }

        try {
            BridatorCLI.getInstance(w, inetAddrs).run();
        } catch (IOException e) {
        }

    }

}
