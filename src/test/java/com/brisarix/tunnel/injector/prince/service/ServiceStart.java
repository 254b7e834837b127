package com.brisarix.tunnel.injector.prince.service;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import java.io.IOException;

import org.junit.Test;

/**
 * Starts the service in Robolectric, its Android host, and prints each step; the test command leaves
 * it out. Run: mvn -q test -Dtest=ServiceStart#run
 */
public class ServiceStart extends PrinceInjectorTest {

    public ServiceStart() throws IOException {
    }

    @Test
    public void run() throws Exception {
        PrinceInjector service = start(-575196362372L);
        System.out.println("START_WITH_TIMER: running " + PrinceInjector.isRunning());
        ((PrinceInjector.LocalBinder) service.onBind(null)).getService()
                .setListener(() -> System.out.println("3 s later: startOpenVPN()"));
        idleMainLooper(3, SECONDS);
        System.out.println("relay port " + relayPort + ": sent hello, got " + send("hello"));
        stop();
        System.out.println("STOP: running " + PrinceInjector.isRunning());
    }
}
