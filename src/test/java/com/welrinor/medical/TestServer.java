package com.welrinor.medical;

import com.welrinor.medical.server.FakeServer;

/**
 * The replacement back end (stubs/server) for the tests: started once per Robolectric sandbox on a free loopback
 * port, and the app's two clients pointed at it before they are first used.
 */
public final class TestServer {
    private static FakeServer server;

    public static synchronized FakeServer get() throws Exception {
        if (server == null) {
            server = FakeServer.start(0);
            System.setProperty("medical.api.xml", "http://127.0.0.1:" + server.port() + "/zdk/services/zamapi/");
            System.setProperty("medical.api.json", "http://127.0.0.1:" + server.port() + "/");
        }
        return server;
    }

    /** Runs the step with nothing listening on the server's port, so the app's requests fail to connect; then starts a new server there. */
    public static synchronized void offline(Step step) throws Exception {
        int port = get().port();
        server.stop();
        try {
            step.run();
        } finally {
            server = FakeServer.start(port);
        }
    }

    public interface Step {
        void run() throws Exception;
    }
}
