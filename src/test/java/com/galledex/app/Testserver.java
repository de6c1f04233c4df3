package com.galledex.app;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** HTTP-Server auf 127.0.0.1 fuer die Tests: je Pfad eine feste Antwort. */
final class Testserver implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, Object[]> antworten = new ConcurrentHashMap<>();
    /** Kopfzeilen der letzten Anfrage. */
    volatile Headers letzteAnfrage;

    Testserver() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", tausch -> {
            letzteAnfrage = tausch.getRequestHeaders();
            Object[] a = antworten.get(tausch.getRequestURI().getPath());
            int status = a == null ? 404 : (Integer) a[0];
            byte[] inhalt = a == null ? new byte[0] : (byte[]) a[1];
            if (a != null) {
                for (int i = 2; i < a.length; i += 2) {
                    tausch.getResponseHeaders().add((String) a[i], (String) a[i + 1]);
                }
            }
            tausch.sendResponseHeaders(status, inhalt.length == 0 ? -1 : inhalt.length);
            try (OutputStream aus = tausch.getResponseBody()) {
                aus.write(inhalt);
            }
        });
        server.start();
    }

    /** Antwort fuer einen Pfad, mit Paaren aus Kopfzeile und Wert. */
    void setze(String pfad, int status, byte[] inhalt, String... kopf) {
        Object[] a = new Object[2 + kopf.length];
        a[0] = status;
        a[1] = inhalt;
        System.arraycopy(kopf, 0, a, 2, kopf.length);
        antworten.put(pfad, a);
    }

    String ursprung() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override public void close() {
        server.stop(0);
    }
}
