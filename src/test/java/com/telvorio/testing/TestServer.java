package com.telvorio.testing;

import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.stubserver.StubServer;

import java.io.File;
import java.io.IOException;

/**
 * The REST stand-in for tests: each call gives a server with fresh state, always on the same port, so
 * the app's one OkHttp client (built once, reading telvorio.server) keeps reaching it.
 */
public final class TestServer {
    private static int port;
    private static StubServer server;

    private TestServer() {
    }

    public static synchronized StubServer fresh() throws IOException {
        if (server != null) {
            server.stop();
        }
        server = StubServer.start(port, new File("stubs/server/data"));
        port = server.getPort();
        System.setProperty(HttpConnectionNetworkContext.SERVER_PROPERTY, server.getBaseUrl());
        return server;
    }
}
