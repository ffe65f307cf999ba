package com.welrinor.medical;

import com.sun.net.httpserver.HttpServer;
import com.welrinor.medical.server.FakeServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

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

    /**
     * Runs the step while the server's port has no server (reply null: the app's requests fail to connect) or one that
     * answers every request with this body; then a new server (with no accounts) takes the port again.
     */
    public static synchronized void offline(String reply, Step step) throws Exception {
        int port = get().port();
        server.stop();
        HttpServer other = reply == null ? null : HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        if (other != null) {
            other.createContext("/", ex -> {
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            other.start();
        }
        try {
            step.run();
        } finally {
            if (other != null) other.stop(0);
            server = FakeServer.start(port);
        }
    }

    public interface Step {
        void run() throws Exception;
    }
}
