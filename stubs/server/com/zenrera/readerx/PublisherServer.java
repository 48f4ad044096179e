/*
 * Stand-in for the publisher's server (tests): a folder on 127.0.0.1 behind basic auth, whose
 * issues.json answers /issues with each fileSize the length of its document.
 */
package com.zenrera.readerx;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;

public class PublisherServer {

    private final HttpServer mServer;

    public PublisherServer(File folder, String userName, String password) throws IOException {
        String authorization = "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes());
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            int status = 200;
            byte[] body = new byte[0];
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"issues\"");
                status = 401;
            } else if (file.getName().equals("issues")) {
                JsonElement books = JsonParser.parseString(
                        new String(Files.readAllBytes(new File(folder, "issues.json").toPath())));
                for (JsonElement book : books.getAsJsonArray()) {
                    JsonObject fields = book.getAsJsonObject();
                    fields.addProperty("fileSize", new File(folder, fields.get("documentURL").getAsString()).length());
                }
                body = books.toString().getBytes();
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
            }
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
    }

    public String getBaseURL() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }
}
