// Stand-in for the outside servers the app talks to (voice cloud, sign-in, maker's API, firmware host, IoT cloud,
// log upload and mail job): one HTTP server on 127.0.0.1 at a free port, each service a small class of this package
// that installs its handlers here. Starting it points the app at it through the lpvr.server setting.
package com.selnevex.stubs.server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class LocalServer {
    private static LocalServer instance;
    private final HttpServer server;

    private LocalServer() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "LocalServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public static synchronized LocalServer get() {
        if (instance == null) {
            instance = new LocalServer();
            instance.installAll();
        }
        System.setProperty("lpvr.server", instance.base());
        return instance;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void handle(String pathPrefix, HttpHandler handler) {
        server.createContext(pathPrefix, handler);
    }

    // Each service adds one line here.
    private void installAll() {
        UploadServer.install(this); MailJobServer.install(this);
        SignInService.install(this); VoiceCloud.install(this); MediaHost.install(this);
        IotCloudService.install(this);
        MakerApi.install(this); FirmwareHost.install(this);
    }
}
