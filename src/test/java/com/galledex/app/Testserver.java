/*
 * Runs a JDK HttpServer on loopback for the tests. setze stores a status, a body and header pairs
 * for each path. A single handler answers every request from that map and keeps the latest request
 * headers. Paths without an entry get 404 with an empty body.
 */
package com.galledex.app;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** HTTP-Server auf 127.0.0.1 fuer die Tests: je Pfad Status, Inhalt und Kopfzeilen. */
final class Testserver implements AutoCloseable {

    private final HttpServer server;
    /**
     * Each value is {Integer status, byte[] body, String[] header pairs}; a concurrent map because
     * the handler runs on a server thread while tests call setze.
     */
    private final Map<String, Object[]> antworten = new ConcurrentHashMap<>();
    /** Kopfzeilen der letzten Anfrage. */
    volatile Headers letzteAnfrage;

    Testserver() throws IOException {
        // Port 0 takes any free port; ursprung reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", tausch -> {
            letzteAnfrage = tausch.getRequestHeaders();
            // Only the path is matched, so a query string reaches the same entry.
            Object[] a = antworten.getOrDefault(tausch.getRequestURI().getPath(),
                    new Object[] {404, new byte[0], new String[0]});
            String[] kopf = (String[]) a[2];
            for (int i = 0; i < kopf.length; i += 2) tausch.getResponseHeaders().add(kopf[i], kopf[i + 1]);
            byte[] inhalt = (byte[]) a[1];
            // Length -1 tells HttpServer there is no body, as a 304 needs; otherwise the exact
            // length is sent.
            tausch.sendResponseHeaders((Integer) a[0], inhalt.length == 0 ? -1 : inhalt.length);
            try (OutputStream aus = tausch.getResponseBody()) {
                aus.write(inhalt);
            }
        });
        server.start();
    }

    /** Antwort fuer einen Pfad, mit Paaren aus Kopfzeile und Wert. */
    void setze(String pfad, int status, byte[] inhalt, String... kopf) {
        antworten.put(pfad, new Object[] {status, inhalt, kopf});
    }

    String ursprung() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override public void close() {
        // Delay 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
