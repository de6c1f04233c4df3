package com.galledex.app;

import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Nimmt Dateien vom Webinhalt in Base64-Teilen entgegen und schreibt sie
 *  in Sitzungen in einen Ordner. Abgeschlossene Dateien gehen an
 *  {@link Fertig}. */
final class Dateiablage {

    /** Empfaenger fertig geschriebener Dateien. */
    interface Fertig {
        void dateiFertig(File pfad, String name, String typ);
    }

    /** Hoechstgroesse einer Datei: 256 MiB. */
    static final long GRENZE = 256L * 1024 * 1024;

    // Eine offene Sitzung: Zieldatei, Strom, Name, Typ und bisher geschriebene Bytes.
    private static final class Eingang {
        final File datei;
        final OutputStream aus;
        final String name;
        final String typ;
        long bytes;
        Eingang(File datei, OutputStream aus, String name, String typ) {
            this.datei = datei;
            this.aus = aus;
            this.name = name;
            this.typ = typ;
        }
    }

    private final File ordner;
    private final Fertig fertig;
    private final Map<String, Eingang> offen = new HashMap<>();

    Dateiablage(File ordner, Fertig fertig) {
        this.ordner = ordner;
        this.fertig = fertig;
    }

    /**
     * Returns a random UUID as session ID, or "" if the folder or file cannot be created. The file
     * on disk is always "<uuid>.teil". The cleaned suggestion, with "Download" as fallback, is
     * kept only for Fertig.
     */
    synchronized String beginnen(String name, String typ) {
        if (!ordner.isDirectory() && !ordner.mkdirs()) return "";
        String kennung = UUID.randomUUID().toString();
        File datei = new File(ordner, kennung + ".teil");
        try {
            OutputStream aus = new BufferedOutputStream(new FileOutputStream(datei), 64 * 1024);
            offen.put(kennung, new Eingang(datei, aus, Adressen.dateiname(name, "Download"),
                    typ == null ? "" : typ.trim()));
        } catch (IOException scheiternAmDateisystem) {
            datei.delete();
            return "";
        }
        return kennung;
    }

    /** Schreibt einen Base64-Teil. Ungueltiges Base64, ein Schreibfehler oder
     *  das Ueberschreiten der Grenze verwirft die ganze Sitzung. */
    synchronized boolean teil(String kennung, String base64) {
        Eingang e = kennung == null ? null : offen.get(kennung);
        if (e == null || base64 == null) return false;
        try {
            // Invalid input throws IllegalArgumentException, which is caught below.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // Checked before writing, so the file never exceeds GRENZE. With 10 bytes left, a
            // 20-byte part aborts the whole session. The sum is a long and cannot overflow here.
            if (e.bytes + bytes.length > GRENZE) {
                abbrechen(kennung);
                return false;
            }
            e.aus.write(bytes);
            e.bytes += bytes.length;
            return true;
        } catch (IOException | IllegalArgumentException ungueltig) {
            abbrechen(kennung);
            return false;
        }
    }

    /**
     * Only the removal runs under the lock, so closing and the callback do not hold it. Later
     * parts for this ID return false. If closing fails, the file is deleted and Fertig is not
     * called. Otherwise Fertig receives the file still named ".teil".
     */
    void abschliessen(String kennung) {
        Eingang e;
        synchronized (this) { e = kennung == null ? null : offen.remove(kennung); }
        if (e == null) return;
        try { e.aus.close(); } catch (IOException fehler) { e.datei.delete(); return; }
        fertig.dateiFertig(e.datei, e.name, e.typ);
    }

    synchronized void abbrechen(String kennung) {
        Eingang e = kennung == null ? null : offen.remove(kennung);
        if (e == null) return;
        // A close error is ignored because the file is deleted anyway.
        try { e.aus.close(); } catch (IOException egal) { }
        e.datei.delete();
    }

    /** Loescht Dateien im Ordner, die aelter als eine Stunde sind. */
    synchronized void aufraeumen() {
        File[] dateien = ordner.listFiles();
        if (dateien == null) return;
        // One hour is 3,600,000 ms.
        long erloschen = System.currentTimeMillis() - 60 * 60 * 1000L;
        for (File datei : dateien) {
            if (datei.lastModified() < erloschen) datei.delete();
        }
    }
}
