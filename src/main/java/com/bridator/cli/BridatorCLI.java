/*
 * The client's constructor prints a version banner, then starts a background thread that holds a
 * streaming connection to one of the configured servers. The constructor blocks until that thread
 * reports either a connection or that every attempt failed. The thread prints each chunk the
 * server streams and, when the stream ends, reconnects round-robin through the addresses,
 * re-attaching to a previously attached instance. The single instance is reached through static
 * accessors, so getInstance must run before getClientId or the attached-instance accessors, and
 * run succeeds only once connected.
 */
package com.bridator.cli;

import com.bridator.cli.commands.AttachCommand;
import com.bridator.cli.utils.ClasspathAnnotationScanner;
import com.bridator.cli.utils.SystemWrapper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import javax.json.JsonObject;
import javax.ws.rs.core.GenericType;

import org.glassfish.jersey.client.ChunkedInput;

public class BridatorCLI {

    public static InetSocketAddress[] inetAddrs;
    public static int inetAddrIdx = -1;

    private SystemWrapper system;
    private Thread connection;
    /**
     * Written by the connection thread and read by run and by the constructor's wait loop, which
     * waits until this or noServerAvailable is true.
     */
    private boolean isConnected = false;
    private boolean noServerAvailable = false;
    private Object connectionMonitor = new Object();
    private final UUID clientId = UUID.randomUUID();
    /**
     * Stored after a successful attach so the connection thread can re-attach after reconnecting;
     * null while detached.
     */
    private UUID attachedInstanceId;

    private static BridatorCLI instance;

    /**
     * After the first call the arguments are ignored and the existing object is returned; the
     * first call blocks until connected or given up.
     */
    public synchronized static BridatorCLI getInstance(SystemWrapper system, InetSocketAddress...inetAddrs) {
        if (instance == null) {
            instance = new BridatorCLI(system, inetAddrs);
        }
        return instance;
    }

    private BridatorCLI(SystemWrapper system, InetSocketAddress...inetAddrs) {

        Objects.requireNonNull(system);
        Objects.requireNonNull(inetAddrs);
        Objects.requireNonNull(inetAddrs[0]);
        this.system = system;
        BridatorCLI.inetAddrs = inetAddrs;
        // Publishes the singleton before the constructor starts waiting, so static accessors such
        // as getClientId already resolve to this object while the connection thread runs.
        instance = this;

        Properties props = new Properties();
        String version = "(unknown version)";
        try {
            InputStream in = getClass().getResourceAsStream("/bridator-cli.properties");
            Objects.requireNonNull(in, "Resource not found!");
            props.load(in);
        } catch (IOException e) {
            system.println("Failed to load properties file!");
        }

        version = "v." + props.getProperty("version");

        system.println("\u001B[36m\u001B[1mePlunum CLI Client "
                + version
                + "\u001B[21m"
                + "\u001B[0m - Copyright (c) 2015. Jordan Vale. All Rights Reserved.");

        // Started after the banner is printed; the wait below ends only after the thread calls
        // notifyAll with isConnected or noServerAvailable set.
        connection = connection();
        connection.start();

        synchronized(connectionMonitor) {
            try {
                while (!isConnected && !noServerAvailable) {
                    connectionMonitor.wait();
                }
            } catch (InterruptedException e) {
            }
        }

    }

    public void run() throws IOException {
        if (!isConnected) { throw new IOException("Not connected!"); }

        BridatorREPL.getInstance(system).start();
        system.exit(0);
    }

    protected Thread connection() {
        return new Thread() {

            @Override
            public void run() {

                // The attempt budget is at least three and at least one per address: 2 addresses
                // give 3 attempts, 5 give 5. Only consecutive failures count, because a successful
                // connect resets the counter.
                int maxReconnectAttempts = (inetAddrs.length > 3) ? inetAddrs.length : 3;
                int reconnectAttempts = 0;
                while (reconnectAttempts < maxReconnectAttempts)
                {
                    // Advances before every attempt, including after a lost connection, so a
                    // reconnect first tries the next address; the banner below reads inetAddrIdx
                    // rather than the return value.
                    getNextAddress();

                    ChunkedInput<String> chunkedInput;
                    try {
                        chunkedInput =
                                system.httpGet(
                                        "/r/connect/"+clientId.toString(),
                                        null,
                                        new GenericType<ChunkedInput<String>>() {});
                        Objects.requireNonNull(chunkedInput);
                    } catch (Exception e) {
                        reconnectAttempts++;
                        continue;
                    }

                    JsonObject ver = null;
                    try {
                        // The version lookup is best effort; any failure leaves ver null and the
                        // banner shows "unknown".
                        ver = system.httpGet("/r/version", null, JsonObject.class);
                    } catch (Exception e) {
                    }
                    String version = (ver == null) ? "unknown" : ver.getString("version", "unknown");
                    system.println("Connected to \u001B[36m\u001B[1m"
                            + "bridaTor Server v." + version
                            + "\u001B[21m"
                            + "\u001B[0m at "
                            + inetAddrs[inetAddrIdx].getHostString() + ":" + inetAddrs[inetAddrIdx].getPort());
                    reconnectAttempts = 0;
                    isConnected = true;

                    // If we were previously attached to an instance, we may now be disconnected
                    // and if we reconnect we want to be attached again.
                    if (attachedInstanceId != null) {
                        // Runs on this thread before the constructor is woken, and the text the
                        // command returns is discarded.
                        AttachCommand cmd = new AttachCommand();
                        cmd.setSystemWrapper(system);
                        cmd.execute(Lists.newArrayList(attachedInstanceId.toString()));
                    }

                    synchronized(connectionMonitor) {
                        connectionMonitor.notifyAll();
                    }

                    String chunk;
                    // read blocks until the next chunk and returns null when the server closes the
                    // stream; blank chunks are skipped and the rest printed trimmed.
                    while ((chunk = chunkedInput.read()) != null) {
                        if (chunk.trim().length() > 0) {
                            system.println(chunk.trim());
                        }
                    }

                    isConnected = false;

                    synchronized(connectionMonitor) {
                        connectionMonitor.notifyAll();
                    }

                    system.println("Connection lost. Reconnecting...");
                }

                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < inetAddrs.length; i++) {
                    if (i != 0) { sb.append(","); }
                    String addr = inetAddrs[i].getHostString() + ":" + inetAddrs[i].getPort();
                    sb.append(addr);
                }
                system.println("No bridaTor server available at " + sb.toString());
                synchronized(connectionMonitor) {
                    // Set under the monitor so the constructor's wait wakes and sees it; the
                    // process then exits with status 1.
                    noServerAvailable = true;
                    connectionMonitor.notifyAll();
                }
                system.exit(1);

            }

        };
    }

    /**
     * Cycles the index through the array: with 3 addresses successive calls give 0, 1, 2, 0.
     */
    protected InetSocketAddress getNextAddress() {
        inetAddrIdx++;
        if (inetAddrIdx >= inetAddrs.length) {
            inetAddrIdx = 0;
        }
        return inetAddrs[inetAddrIdx];
    }

    public static Collection<Class<?>> getAnnotatedClasses(Class<? extends Annotation> annotation,
            String... packageName) {
        ClasspathAnnotationScanner classScanner =
                new ClasspathAnnotationScanner().withAnnotationFilter(annotation);
        return classScanner.findClasses(packageName);
    }

    synchronized static void destroy() {
        if (instance != null) {
            if (instance.connection != null) { instance.connection.interrupt(); }
            instance = null;
        }
    }

    /**
     * These accessors need a live singleton; before getInstance or after destroy, instance is null
     * and they throw NullPointerException.
     */
    public static UUID getClientId() { return instance.clientId; }

    public static void setAttachedInstanceId(UUID instanceId) {
        instance.attachedInstanceId = instanceId;
    }

    public static UUID getAttachedInstanceId() {
        return instance.attachedInstanceId;
    }

}
