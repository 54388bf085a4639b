package com.valnelin.android.mymqtt;

import io.moquette.broker.Server;

import java.io.File;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Runs the MQTT broker that stands behind the app's ssl://mqtt.example:8883 (stubs/moquette.conf)
 * while the tests or the start run. Surefire registers it as a JUnit listener, so it runs
 * outside Robolectric's sandbox.
 */
public class Broker extends RunListener {

    private final Server server = new Server();

    @Override
    public void testRunStarted(Description description) throws Exception {
        server.startServer(new File("stubs/moquette.conf"));
    }

    @Override
    public void testRunFinished(Result result) {
        server.stopServer();
    }
}
