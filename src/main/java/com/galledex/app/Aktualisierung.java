package com.galledex.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Laedt eine App-Aktualisierung und prueft sie gegen das in der Paket-Liste
 *  veroeffentlichte Bytemass und den SHA-256. */
final class Aktualisierung {

    /** Meldet den Ladefortschritt in Prozent. */
    interface Stand {
        /**
         * Called only when the value changes. Values run from 0 to 100.
         */
        void prozent(int anteil);
    }

    /** MIME-Typ fuer die Uebergabe an den Paketinstaller. */
    static final String APK_TYP = "application/vnd.android.package-archive";

    private static final String PRAEFIX = "galledex-";
    private static final String ENDUNG = ".apk";
    private static final int PUFFER = 64 * 1024;

    private Aktualisierung() {}

    /** Eigener Dateiname je Version. */
    static File ablage(File ordner, int version) {
        // Version 3 gives "galledex-3.apk". aufraeumen parses this pattern back.
        return new File(ordner, PRAEFIX + version + ENDUNG);
    }

    /** Laedt das Paket an {@code url} und gibt es nur mit passender Groesse und
     *  SHA-256 frei. Defekte oder abgebrochene Teile werden geloescht.
     *  @param erwartet Bytemass laut Paket-Liste; 0 schaltet den Massabgleich ab
     *  @param sha256   SHA-256 laut Paket-Liste, Hex ohne Trenner; null schaltet
     *                  den Hash-Abgleich ab
     *  @param agent    User-Agent; null laesst den Systemstandard stehen */
    static boolean laden(String url, long erwartet, String sha256, File ziel,
            String agent, Stand stand) {
        // Bereits vorhanden und korrekt: nichts zu tun.
        if (ziel.isFile() && passt(ziel, erwartet, sha256)) return true;
        // Das Teilpaket liegt neben dem Ziel und wird erst nach der Pruefung umbenannt.
        File teil = new File(ziel.getParentFile(), ziel.getName() + ".teil");
        HttpURLConnection verbindung = null;
        try {
            // The cast throws ClassCastException for non-HTTP URLs. The RuntimeException branch
            // below catches it.
            verbindung = (HttpURLConnection) new URL(url).openConnection();
            verbindung.setConnectTimeout(15_000);
            verbindung.setReadTimeout(30_000);
            verbindung.setUseCaches(false);
            verbindung.setInstanceFollowRedirects(true);
            if (agent != null) verbindung.setRequestProperty("User-Agent", agent);
            // Any status other than 200 after following redirects counts as failure.
            if (verbindung.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            // Without an expected size this is Content-Length, which is -1 when unknown. Progress
            // is then not reported.
            long gesamt = erwartet > 0 ? erwartet : verbindung.getContentLength();
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            File verzeichnis = teil.getParentFile();
            // The mkdirs result is ignored. A failure surfaces when FileOutputStream throws.
            if (verzeichnis != null && !verzeichnis.isDirectory()) verzeichnis.mkdirs();
            long gelesen = 0;
            int letzteAnzeige = -1;
            try (InputStream ein = verbindung.getInputStream();
                    OutputStream aus = new FileOutputStream(teil)) {
                byte[] puffer = new byte[PUFFER];
                for (int n; (n = ein.read(puffer)) >= 0; ) {
                    aus.write(puffer, 0, n);
                    // Hashing while writing avoids reading the file a second time.
                    hash.update(puffer, 0, n);
                    gelesen += n;
                    if (stand != null && gesamt > 0) {
                        // 3 MiB of 12 MiB gives 25. min caps the value at 100 if more bytes arrive
                        // than expected.
                        int anteil = (int) Math.min(100, gelesen * 100 / gesamt);
                        if (anteil != letzteAnzeige) {
                            letzteAnzeige = anteil;
                            stand.prozent(anteil);
                        }
                    }
                }
            }
            // Abgeschnittene Antworten liefern keine Ausnahme, sondern ein zu
            // kurzes Paket.
            if (erwartet > 0 && gelesen != erwartet) return false;
            if (sha256 != null && !sha256.equalsIgnoreCase(hex(hash.digest()))) {
                return false;
            }
            // renameTo does not reliably replace an existing file, so the old one is removed
            // first.
            if (ziel.isFile()) ziel.delete();
            return teil.renameTo(ziel);
        } catch (IOException | NoSuchAlgorithmException | RuntimeException fehler) {
            return false;
        } finally {
            // Nach jedem Ausgang aufraeumen, nach Erfolg wurde umbenannt.
            teil.delete();
            if (verbindung != null) verbindung.disconnect();
        }
    }

    /** Stimmt die Groesse und erzeugt die Datei denselben SHA-256 wie in
     *  der Paket-Liste? */
    static boolean passt(File datei, long erwartet, String sha256) {
        // Die Groesse ist der billige Test; gleicht sie nicht, entfaellt die Hashpruefung.
        if (erwartet > 0 && datei.length() != erwartet) return false;
        // Without a hash, a file passes only if a size was given and matched. With neither, it
        // never passes, so laden downloads again.
        if (sha256 == null) return erwartet > 0;
        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            try (InputStream ein = new FileInputStream(datei)) {
                byte[] puffer = new byte[PUFFER];
                for (int n; (n = ein.read(puffer)) >= 0; ) hash.update(puffer, 0, n);
            }
            return sha256.equalsIgnoreCase(hex(hash.digest()));
        } catch (IOException | NoSuchAlgorithmException fehler) {
            return false;
        }
    }

    /** Loescht veraltete Paket-Downloads und Reste abgebrochener Ladevorgaenge. */
    static int aufraeumen(File ordner, int aktuelleVersion) {
        File[] alle = ordner == null ? null : ordner.listFiles();
        if (alle == null) return 0;
        int geloescht = 0;
        for (File datei : alle) {
            String name = datei.getName();
            if (!name.startsWith(PRAEFIX)
                    || !(name.endsWith(ENDUNG) || name.endsWith(ENDUNG + ".teil"))) {
                continue;
            }
            // indexOf finds the first ".apk", so "galledex-3.apk.teil" also yields "3".
            String mitte = name.substring(PRAEFIX.length(), name.indexOf(ENDUNG));
            int version;
            // A name whose middle is not a number counts as version 0 and is therefore deleted.
            try { version = Integer.parseInt(mitte); }
            catch (NumberFormatException fehler) { version = 0; }
            // Packages up to the current version and all partial files are removed. Newer complete
            // packages stay. Only successful deletes are counted.
            if (!(version <= aktuelleVersion || name.endsWith(".teil"))
                    || !datei.delete()) {
                continue;
            }
            geloescht++;
        }
        return geloescht;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        // Two lowercase hex digits per byte, so a 32-byte SHA-256 gives 64 characters. Comparisons
        // ignore case.
        for (byte b : bytes) text.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return text.toString();
    }
}
