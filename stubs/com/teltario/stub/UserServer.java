// Part of the stand-in servers (SignInServer, AccountServer) for services that can't be reached
// here: plain Java HTTP on 127.0.0.1 on a free port, and the users a run adds with their passwords.
package com.teltario.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class UserServer {
    private final HttpServer server;
    final Map<String, String> passwords = new ConcurrentHashMap<>();

    protected UserServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    abstract void handle(HttpExchange ex) throws IOException;

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addUser(String name, String password) {
        passwords.put(name, password);
    }

    public void stop() {
        server.stop(0);
    }
}
