/*
 * Gives each test a StubServer at the host and port of the app's server_url, stopped after the
 * test, plus a waitFor that blocks until work on other threads has shown its result.
 */
package org.calnotor.seekdroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.calnotor.seekdroid.stubs.StubServer;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stub server for each test, and waits on the main looper for the server's answers.
 */
abstract class ServerTestBase {

    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(RuntimeEnvironment.getApplication().getString(R.string.server_url));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, so about ten seconds; idling the main looper runs
        // callbacks posted to it, and the final assert fails the test on timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
