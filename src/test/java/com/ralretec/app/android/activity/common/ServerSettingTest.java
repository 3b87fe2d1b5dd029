package com.ralretec.app.android.activity.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerSettingTest {

    private HttpServer server;

    @After
    public void tearDown() {
        System.clearProperty(BaseActivity.API_URL_PROPERTY);
        if (server != null) server.stop(0);
    }

    @Test
    public void sharedClientSendsCodedUrlsToTheSetServerKeepingPathAndQuery() throws Exception {
        AtomicReference<String> seen = new AtomicReference<>();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            seen.set(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        System.setProperty(BaseActivity.API_URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort());

        Request request = new Request.Builder()
                .url("https://api.vendor.example/device?serial_no=1A2B3C4D").build();
        try (Response response = new CommonFragment().client.newCall(request).execute()) {
            assertEquals(204, response.code());
        }
        assertEquals("/device?serial_no=1A2B3C4D", seen.get());
    }
}
