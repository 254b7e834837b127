/*
 * Drives the service through Robolectric against a loopback server that answers once. The
 * constructor stores the relay's local port and that server's address in the default shared
 * preferences, and send() talks through the relay. start() and stop() send intents whose actions
 * come from formatLong. The tests check that the relay forwards and then closes, and that the
 * listener set on the service fires three seconds after the timed start unless it is stopped
 * first. They also check what onCreate posts. stopAll() stops a service that is still running and
 * closes the echo server after each test.
 */
package com.brisarix.tunnel.injector.prince.service;

import static app.format.util.FormatterUtils.formatLong;
import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.bazi.vpn.R;

import java.io.*;
import java.net.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PrinceInjectorTest {
    /**
     * JUnit builds a fresh instance for each test, so each test gets its own echo server and relay
     * port.
     */
    final ServerSocket remote = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    final int relayPort;
    ServiceController<PrinceInjector> controller;

    /** Points the relay at a server that answers "echo " and what it gets. */
    public PrinceInjectorTest() throws IOException {
        // Binding port 0 and closing it yields a free port number for the relay to bind later.
        try (ServerSocket free = new ServerSocket(0)) {
            relayPort = free.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("relay_local_port", relayPort).putInt("relay_remote_port", remote.getLocalPort())
                .putString("relay_remote_host", remote.getInetAddress().getHostAddress()).commit();
        // This accepts just one connection, so only the first relayed connection of a test gets a
        // reply, which is "echo " followed by whatever it receives.
        new Thread(() -> {
            try (Socket socket = remote.accept()) {
                socket.getOutputStream().write("echo ".getBytes());
                socket.getInputStream().transferTo(socket.getOutputStream());
            } catch (IOException ignored) {
            }
        }).start();
    }

    String send(String line) throws Exception {
        // Refused connections are retried every 50 ms, up to 101 tries, because the relay binds
        // its port on its own thread after start. The reply to "hello" is "echo hello", read up to
        // the newline.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), relayPort)) {
                socket.setSoTimeout(5000);
                socket.getOutputStream().write((line + "\n").getBytes());
                return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            } catch (ConnectException notYet) {
                if (tries == 100) {
                    throw notYet;
                }
                Thread.sleep(50);
            }
        }
    }

    PrinceInjector start(long action) {
        controller = Robolectric.buildService(PrinceInjector.class, new Intent(formatLong(action)));
        // stop() reuses this controller, so it must run after start().
        return controller.create().startCommand(0, 1).get();
    }

    void stop() {
        controller.withIntent(new Intent(formatLong(-553721525892L))).startCommand(0, 2);
    }

    @After
    public void stopAll() throws IOException {
        if (PrinceInjector.isRunning()) {
            stop();
        }
        remote.close();
    }

    @Test
    public void startRelaysToTheRemoteEndThenStopShutsTheRelay() throws Exception {
        PrinceInjector service = start(-527951722116L);
        assertTrue(PrinceInjector.isRunning());
        assertEquals("echo hello", send("hello"));

        stop();
        assertFalse(PrinceInjector.isRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // This gives the relay thread time to close its listener before the refused connect is
        // checked.
        Thread.sleep(1000);
        assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), relayPort));
    }

    @Test
    public void startWithTimerTellsTheBoundListenerAfterThreeSeconds() throws Exception {
        PrinceInjector service = start(-575196362372L);
        PrinceInjector.LocalBinder binder = (PrinceInjector.LocalBinder) service.onBind(null);
        assertSame(service, binder.getService());
        AtomicInteger starts = new AtomicInteger();
        binder.getService().setListener(starts::incrementAndGet);

        assertEquals("echo timer", send("timer"));
        // The timer runs on the main looper: at 2900 ms nothing has fired, and the next 100 ms
        // reach the 3000 ms mark.
        idleMainLooper(2900, MILLISECONDS);
        assertEquals(0, starts.get());
        idleMainLooper(100, MILLISECONDS);
        assertEquals(1, starts.get());
    }

    @Test
    public void stopBeforeTheTimerFiresStartsNoVpn() {
        PrinceInjector service = start(-575196362372L);
        AtomicInteger starts = new AtomicInteger();
        service.setListener(starts::incrementAndGet);
        stop();
        idleMainLooper(4, SECONDS);
        assertEquals(0, starts.get());
    }

    @Test
    public void timerWithoutListenerStartsNothing() {
        start(-575196362372L);
        idleMainLooper(4, SECONDS);
        assertTrue(PrinceInjector.isRunning());
    }

    @Test
    public void createPostsNotificationOnItsChannelAndNoActionStartsNothing() {
        PrinceInjector service = Robolectric.buildService(PrinceInjector.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(service.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()));
        assertEquals(R.drawable.inject, notification.getSmallIcon().getResId());

        // A null intent or one without an action returns 1, which is Service.START_STICKY, and
        // leaves isRunning() false.
        assertEquals(1, service.onStartCommand(null, 0, 1));
        assertEquals(1, service.onStartCommand(new Intent(), 0, 2));
        assertFalse(PrinceInjector.isRunning());
    }

    @Test
    public void formatLongGivesEachValueItsOwnStableString() {
        assertEquals(formatLong(-527951722116L), formatLong(-527951722116L));
        // Three distinct strings mean the two start intents and the stop intent carry different
        // actions.
        assertEquals(3, Stream.of(formatLong(-527951722116L), formatLong(-575196362372L), formatLong(-553721525892L))
                .distinct().count());
    }
}
