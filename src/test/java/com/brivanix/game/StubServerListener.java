package com.brivanix.game;

import com.brivanix.stub.server.StubServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in server (stubs/server) once per test JVM, before the first test runs.
 */
public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        StubServer.start();
    }
}
