package com.galledex.app;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Inhalte, die als Assets mit der App ausgeliefert werden. Eine Liste
 *  ordnet jedem Anzeigenamen eine Datei im Paket-Ordner zu. */
final class Mitgeliefert {

    /** Quelle fester Inhalte. */
    interface Quelle {
        /**
         * The file name is relative to ORDNER.
         */
        InputStream oeffnen(String datei) throws IOException;
    }

    /** Ordner der Inhalte in den Assets und die Liste darin. */
    static final String ORDNER = "paket";
    static final String LISTE = ORDNER + "/liste.txt";

    /** Ohne Liste gibt es weder Dateien noch Namen. */
    static final Mitgeliefert LEER =
            new Mitgeliefert(null, Collections.<String, String>emptyMap());

    /** Die Liste ist UTF-8. */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Quelle quelle;
    /** Anzeigename zum Dateinamen im Paket. */
    private final Map<String, String> namen;

    Mitgeliefert(Quelle quelle, Map<String, String> namen) {
        this.quelle = quelle;
        this.namen = namen;
    }

    /** Liest die Liste aus dem Paket. Fehlt sie oder ist sie unlesbar, gibt es
     *  schlicht keine mitgelieferten Inhalte. */
    static Mitgeliefert laden(final AssetManager assets) {
        if (assets == null) return LEER;
        InputStream ein = null;
        try {
            // This stream is always closed in finally. The returned source opens a new stream on
            // each call.
            ein = assets.open(LISTE, AssetManager.ACCESS_STREAMING);
            Map<String, String> namen = auslesen(ein);
            // An empty list is treated the same as a missing one.
            if (namen.isEmpty()) return LEER;
            return new Mitgeliefert(new Quelle() {
                @Override public InputStream oeffnen(String datei) throws IOException {
                    return assets.open(ORDNER + "/" + datei, AssetManager.ACCESS_STREAMING);
                }
            }, namen);
        } catch (IOException | RuntimeException fehlt) {
            return LEER;
        } finally {
            if (ein != null) {
                try { ein.close(); } catch (IOException egal) { }
            }
        }
    }

    /** "datei<TAB>Anzeigename", eine Zeile je Inhalt. Ungueltige Zeilen werden
     *  uebersprungen. */
    static Map<String, String> auslesen(InputStream ein) throws IOException {
        Map<String, String> namen = new HashMap<>();
        BufferedReader zeilen = new BufferedReader(new InputStreamReader(ein, UTF8));
        for (String zeile; (zeile = zeilen.readLine()) != null; ) {
            int tab = zeile.indexOf('\t');
            // Skips lines without a tab, with an empty file name (tab at 0) or with nothing after
            // the tab. "a.pdf<TAB>Kurs" maps "Kurs" to "a.pdf".
            if (tab <= 0 || tab == zeile.length() - 1) continue;
            String datei = zeile.substring(0, tab);
            // Only the display name is trimmed. The file name is used exactly as written.
            String name = zeile.substring(tab + 1).trim();
            // Keine Verzeichnisse, keine versteckten Dateien.
            if (datei.indexOf('/') >= 0 || datei.startsWith(".") || name.isEmpty()) continue;
            // Keyed by display name, so for a duplicate name the later line wins.
            namen.put(name, datei);
        }
        return namen;
    }

    /** Liegt zu diesem Anzeigenamen ein Inhalt im Paket? */
    boolean hat(String name) {
        return name != null && namen.containsKey(name);
    }

    int anzahl() {
        return namen.size();
    }

    /** Oeffnet den Inhalt zum Anzeigenamen; unbekannte Namen ergeben
     *  FileNotFoundException. */
    InputStream oeffnen(String name) throws IOException {
        String datei = name == null ? null : namen.get(name);
        if (datei == null || quelle == null) throw new FileNotFoundException(String.valueOf(name));
        // The caller must close the returned stream.
        return quelle.oeffnen(datei);
    }
}
