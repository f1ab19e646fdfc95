/*
 * Runs a small HTTP/1.1 server on the loopback address that answers GET requests with files from
 * the app's assets. start() binds the port and starts a daemon acceptor thread, which hands each
 * connection to its own worker. A worker checks the Cookie header for the token before it looks at
 * the method or path, reads the whole asset into memory, writes one response and closes the
 * connection. Open client sockets sit in a shared set guarded by its own lock, so close() can end
 * connections that are still waiting for input.
 */
package com.elrovel.caixunxupertv;

import android.content.res.AssetManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Serves the app's assets on 127.0.0.1, only to requests that carry the per-launch token cookie. */
final class LocalServer {
    private final AssetManager assets;
    private final int port;
    private final String token;
    /**
     * Connections still being answered; every access synchronizes on the set itself, because the
     * acceptor, the workers and close() reach it from different threads.
     */
    private final Set<Socket> clients = new HashSet<>();
    private ServerSocket socket;

    LocalServer(AssetManager assets, int port, String token) {
        this.assets = assets;
        this.port = port;
        this.token = token;
    }

    void start() throws IOException {
        // Backlog is 50; binding throws IOException when the port is already taken, and start()
        // passes that to its caller. Only loopback is bound, so other devices cannot connect.
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "LocalServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop() {
        try {
            while (true) {
                // When close() closes the server socket, accept() throws and the catch below ends
                // the acceptor.
                Socket client = socket.accept();
                synchronized (clients) { clients.add(client); }
                // Each connection gets its own thread, so one that sends nothing holds up no other.
                Thread worker = new Thread(() -> answer(client), "LocalServer-client");
                worker.setDaemon(true);
                worker.start();
            }
        } catch (IOException closed) {}
    }

    private void answer(Socket client) {
        try {
            // ISO-8859-1 maps each byte to one char, so header bytes reach the comparisons
            // unchanged.
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            if (request == null) return;
            boolean allowed = false;
            // Headers end at the first blank line; a client that hangs up early ends the loop on
            // null instead.
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                int colon = header.indexOf(':');
                if (colon < 0 || !header.substring(0, colon).trim().equalsIgnoreCase("Cookie")) continue;
                for (String cookie : header.substring(colon + 1).split(";")) {
                    // Each ';'-separated pair is trimmed, so "a=1; xuper_local=T" passes when the
                    // token is T; the header name is matched ignoring case, the pair exactly.
                    if (cookie.trim().equals("xuper_local=" + token)) allowed = true;
                }
            }
            OutputStream out = client.getOutputStream();
            // The token is checked before the method, so a request without it gets 403 whatever it
            // asks for.
            if (!allowed) { send(out, 403, "Forbidden", null, null); return; }
            String[] parts = request.split(" ");
            if (parts.length < 2 || !parts[0].equals("GET")) { send(out, 405, "Method Not Allowed", null, null); return; }
            // getPath() drops any query or fragment, and the leading slashes are stripped below
            // because asset names are relative: "/css/a.css?v=2" opens "css/a.css".
            String path = Uri.parse(parts[1]).getPath();
            byte[] body;
            try (InputStream asset = assets.open(path == null ? "" : path.replaceFirst("^/+", ""))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = asset.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
                body = bytes.toByteArray();
            } catch (IOException missing) {
                // A missing asset shows up as an IOException from open() and becomes a 404.
                send(out, 404, "Not Found", null, null);
                return;
            }
            send(out, 200, "OK", contentType(path), body);
        } catch (IOException ignored) {
        } finally {
            // Removing the socket before closing it keeps close() from closing connections that
            // are already finished.
            synchronized (clients) { clients.remove(client); }
            try { client.close(); } catch (IOException ignored) {}
        }
    }

    private static void send(OutputStream out, int status, String reason, String type, byte[] body) throws IOException {
        // A null body marks an error reply: the reason itself becomes a plain-text body, so a 404
        // sends "Not Found" with Content-Length 9.
        if (body == null) {
            type = "text/plain; charset=utf-8";
            body = reason.getBytes(StandardCharsets.UTF_8);
        }
        // Content-Length counts bytes, not chars; Connection: close tells the client that this
        // response is the only one on the socket.
        String head = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
            + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String contentType(String path) {
        // Locale.ROOT keeps the lowercasing independent of the device language.
        String name = path.toLowerCase(Locale.ROOT);
        // With no dot, lastIndexOf gives -1, so the whole lowercased name is compared and falls to
        // the default; "/js/app.min.js" yields "js".
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "html": case "htm": return "text/html; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "js": return "text/javascript; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "webp": return "image/webp";
            case "woff2": return "font/woff2";
            default: return "application/octet-stream";
        }
    }

    /** Frees the port and ends every open connection; safe on a server whose start() failed. */
    void close() {
        // Closing the server socket makes the acceptor's accept() throw, which ends its loop.
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        synchronized (clients) {
            // Closing a client makes its worker's blocked read throw, so the worker reaches its
            // finally block; that block waits for this lock, so the set is not changed during
            // iteration.
            for (Socket client : clients) {
                try { client.close(); } catch (IOException ignored) {}
            }
            clients.clear();
        }
    }
}
