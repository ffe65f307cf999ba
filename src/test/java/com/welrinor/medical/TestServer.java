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
}
