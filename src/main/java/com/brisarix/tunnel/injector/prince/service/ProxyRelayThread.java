/*
 * Listens on a loopback-only port read from the default shared preferences and, for each accepted
 * client, connects to the configured remote host and copies bytes both ways until a side closes.
 * The caller must set running to true before start(), and shutdown() closes the listener so the
 * blocked accept() throws and run() returns.
 */
package com.brisarix.tunnel.injector.prince.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Relays each client of a loopback port to the remote end in the app's settings. */
public class ProxyRelayThread extends Thread {
    /**
     * If this is false when run() starts, the listener closes without accepting anyone.
     */
    public volatile boolean running;
    private final SharedPreferences settings;
    /**
     * Null until the listener is bound, so an early shutdown() only clears running.
     */
    private volatile ServerSocket server;

    public ProxyRelayThread(Context context, PrinceInjector service) {
        settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void run() {
        try (ServerSocket listener = new ServerSocket(settings.getInt("relay_local_port", 8989), 50,
                InetAddress.getLoopbackAddress())) {
            server = listener;
            while (running) {
                Socket client = listener.accept();
                new Thread(() -> relay(client)).start();
            }
        } catch (IOException closedByShutdown) {
        }
    }

    public void shutdown() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void relay(Socket client) {
        try (client; Socket remote = new Socket(settings.getString("relay_remote_host", null),
                settings.getInt("relay_remote_port", 0))) {
            // Each copy closes both sockets when it ends, which also stops the copy on the other
            // thread.
            new Thread(() -> copy(remote, client)).start();
            copy(client, remote);
        } catch (IOException unreachable) {
        }
    }

    /** Copies bytes until either side closes, then closes both. */
    private static void copy(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException closed) {
        }
    }
}
