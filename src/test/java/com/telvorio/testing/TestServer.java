package com.telvorio.testing;

import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.stubserver.StubServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Assert;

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

    /** What the interviewer does in a live room (POST /stub/live/ROOM/ACTION), answered 200. */
    public static void interviewer(String room, String action) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/stub/live/" + room + "/" + action).openConnection();
        c.setRequestMethod("POST");
        Assert.assertEquals(action, 200, c.getResponseCode());
        c.getInputStream().close();
    }
}
