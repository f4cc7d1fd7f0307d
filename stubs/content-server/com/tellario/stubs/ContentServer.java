/*
 * Stand-in for the real MobOff content server, which can't be had here.
 * Serves GET requests from a content folder on loopback (127.0.0.1), reading the files per request:
 * "languages", "categories", "packages/<lang>", "packages/<name>/<lang>" -> <contentDir>/<path>.json;
 * "images/<name>/<file>" -> <contentDir>/images/<name>/<file>. Anything else, a missing file, or a
 * path leaving the folder gives 404.
 */
package com.tellario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

public class ContentServer {
    private final File contentDir;
    private HttpServer server;

    public ContentServer(File contentDir) {
        this.contentDir = contentDir;
    }

    /** Starts on the given port (0 = any free port) and returns the base URL, ending in "/". */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            File file = null; // stays null (-> 404) for unknown paths and any ".." segment
            String type = "application/json; charset=UTF-8";
            if (("/" + path + "/").contains("/../")) {
                // escaping attempt: leave file null
            } else if (path.matches("images/[^/]+/[^/]+")) {
                file = new File(contentDir, path);
                String guessed = URLConnection.guessContentTypeFromName(file.getName());
                type = guessed != null ? guessed : "application/octet-stream";
            } else if (!path.startsWith("images/") && !path.isEmpty() && !path.endsWith("/")) {
                file = new File(contentDir, path + ".json");
            }
            File base = contentDir.getCanonicalFile();
            boolean ok = "GET".equals(ex.getRequestMethod()) && file != null && file.isFile()
                    && file.getCanonicalPath().startsWith(base.getPath() + File.separator);
            byte[] body = ok ? Files.readAllBytes(file.toPath()) : "Not found".getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", ok ? type : "text/plain; charset=UTF-8");
            ex.sendResponseHeaders(ok ? 200 : 404, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        } finally {
            ex.close();
        }
    }

    /** Args: [contentDir] [port], defaults stubs/content and 8765. */
    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "stubs/content");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        System.out.println(new ContentServer(dir).start(port));
    }
}
