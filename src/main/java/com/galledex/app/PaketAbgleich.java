package com.galledex.app;

import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holt die Paket-Liste vom Server und füllt den Paketspeicher vor.
 *
 * Geladen wird nur, was im Speicher noch fehlt: Kerndateien immer (außer bei getaktetem
 * Netz mit Datensparmodus), übrige Dateien nur bis {@link #GROSSE_DATEI}, nur ungetaktet
 * und nur bei genug freiem Platz. Vorher räumt der Speicher alles weg, was weder in der
 * aktuellen noch in der vorherigen Liste steht.
 */
final class PaketAbgleich {

    /** Die Netz-Fragen, die der Abgleich braucht. */
    interface Netz {
        /** Gibt's ein Netz, das ins Internet schaut? */
        boolean verbunden();
        /** Ist das aktive Netz getaktet? */
        boolean gebremst();
        /** Steht die Datenspar-Einstellung auf dem Gerät auf Anschlag? */
        boolean sparmodus();
    }

    /** Meldet, wenn die Liste eine neuere App-Version nennt. */
    interface Meldung {
        void neueAppVersion(String version, int versionCode, String adresse, long bytes, String sha256);
    }

    private final Paketspeicher speicher;
    private final File ordner;
    private final String listenAdresse;
    private final String userAgent;
    private final Netz netz;
    private final Meldung meldung;
    private final int eigeneVersion;

    /**
     * Counts files successfully preloaded over all runs of this instance. It is never reset.
     */
    final AtomicInteger geladen = new AtomicInteger();

    PaketAbgleich(Paketspeicher speicher, File ordner, String listenAdresse, String userAgent,
                  Netz netz, Meldung meldung, int eigeneVersion) {
        this.speicher = speicher;
        this.ordner = ordner;
        this.listenAdresse = listenAdresse;
        this.userAgent = userAgent;
        this.netz = netz;
        this.meldung = meldung;
        this.eigeneVersion = eigeneVersion;
    }

    /** Nicht-Kern-Dateien, die größer sind, werden nicht vorgeladen. */
    static final long GROSSE_DATEI = 4L * 1024 * 1024;
    /** Oberkante des Vorratsraums für Medien. */
    static final long MEDIEN_GRENZE = 200L * 1024 * 1024;
    /** Freier Platz im Ordner, der mindestens da sein muss, bevor Nicht-Kern-Dateien geladen werden. */
    static final long PLATZ_RESERVE = 512L * 1024 * 1024;

    private static final String LISTE = "paket-liste.json";
    private static final String ETAG = "paket-liste.etag";
    private static final String LISTE_VORHER = "paket-liste.vorher.json";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static volatile long sLetzterLauf; // Startzeit des letzten Abgleichs
    private static final AtomicBoolean sLaeuft = new AtomicBoolean();

    /**
     * Startet einen Abgleich im Hintergrund — höchstens einen zur Zeit und nie öfter
     * als alle {@code mindestAbstandMs}. Gibt {@code true} zurück, wenn einer gestartet wurde.
     */
    static boolean starten(PaketAbgleich abgleich, long mindestAbstandMs) {
        long jetzt = System.currentTimeMillis();
        // The first call always passes because sLetzterLauf starts at 0. Example: with
        // mindestAbstandMs 60000 and a start at 1000, every call before 61000 returns false.
        if (sLetzterLauf != 0 && jetzt - sLetzterLauf < mindestAbstandMs) return false;
        // At most one run at a time. The flag is cleared in finally, also when abgleichen throws.
        if (!sLaeuft.compareAndSet(false, true)) return false;
        // Set only after winning the flag, so a refused call does not push the next allowed start.
        sLetzterLauf = jetzt;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    abgleich.abgleichen();
                } catch (RuntimeException e) {
                    // Ein Fehler beim Abgleich beendet nur diesen Lauf.
                } finally {
                    sLaeuft.set(false);
                }
            }
        }, "paket-abgleich");
        // Daemon, so a running sync never keeps the process alive.
        t.setDaemon(true);
        t.start();
        return true;
    }

    void abgleichen() {
        Liste liste = holeListe();
        if (liste == null) return; // keine Liste — nichts zu tun

        // Nennt die Liste eine neuere App-Version, wird sie gemeldet.
        if (meldung != null && liste.appVersionCode > eigeneVersion && liste.appAdresse != null) {
            meldung.neueAppVersion(liste.appVersion, liste.appVersionCode,
                    liste.appAdresse, liste.appBytes, liste.appSha256);
        }

        // Nur mit frischer Liste (neu geladen oder per 304 bestätigt) wird aufgeräumt und geladen.
        if (liste.frisch) {
            Set<String> behalten = liste.pfade();
            Liste vorherige = leseListe(new File(ordner, LISTE_VORHER));
            // Paths of the previous build also survive the cleanup, so files are removed only once
            // they are missing from both lists.
            if (vorherige != null) behalten.addAll(vorherige.pfade());
            speicher.aufraeumen(behalten);

            // Nur fehlende Dateien: Kerndateien immer, übrige nur bis GROSSE_DATEI.
            List<Eintrag> zuerstHaupt = new ArrayList<Eintrag>();
            List<Eintrag> zuletztNebenbei = new ArrayList<Eintrag>();
            for (Eintrag e : liste.eintraege) {
                // Files already stored are skipped before the size rule, so a large non-core file
                // that is present is simply kept.
                if (speicher.hatPaketDatei(e.pfad)) continue; // schon da
                if (e.kern) zuerstHaupt.add(e);
                else if (e.bytes <= GROSSE_DATEI) zuletztNebenbei.add(e);
            }

            // Getaktetes Netz mit Datensparmodus lädt gar nichts; die übrigen Dateien
            // nur ungetaktet und mit genug freiem Platz.
            if (netz.verbunden() && (!netz.gebremst() || !netz.sparmodus())) {
                laden(zuerstHaupt, false);
                if (!netz.gebremst() && ordner.getUsableSpace() > PLATZ_RESERVE) {
                    laden(zuletztNebenbei, true);
                }
            }

            // Runs for every fresh list, even when nothing was downloaded.
            speicher.medienBegrenzen(MEDIEN_GRENZE);
        }
    }

    private void laden(List<Eintrag> warteschlange, boolean nurNichtGebremst) {
        if (warteschlange.isEmpty()) return;
        final AtomicBoolean abbrechen = new AtomicBoolean(false);
        // Up to three files load at once. Queue order decides which start first.
        ExecutorService faeden = Executors.newFixedThreadPool(GLEICHZEITIG);
        for (final Eintrag e : warteschlange) {
            faeden.execute(new Runnable() {
                @Override public void run() {
                    if (abbrechen.get()) return;
                    // Vor jeder Datei das Netz prüfen; fällt es weg, werden die restlichen übersprungen.
                    if (!netz.verbunden() || (nurNichtGebremst && netz.gebremst())) {
                        abbrechen.set(true);
                        return;
                    }
                    if (speicher.vorladen(e.pfad, e.bytes)) geladen.incrementAndGet();
                }
            });
        }
        faeden.shutdown();
        try {
            // Returns after 30 minutes at the latest, even if downloads are still running. The
            // result is not checked.
            faeden.awaitTermination(30, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // Interrupts the running downloads and restores the interrupt flag for the caller.
            faeden.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private static final int GLEICHZEITIG = 3; // gleichzeitige Downloads

    /**
     * Holt die Liste vom Server (mit ETag). Bei 304 gilt die gespeicherte Liste als frisch;
     * bei anderen Antworten oder Fehlern wird die gespeicherte Liste nicht frisch zurückgegeben,
     * {@code null} nur, wenn keine gespeichert ist.
     */
    Liste holeListe() {
        File gespeichert = new File(ordner, LISTE);
        File merkzettel = new File(ordner, ETAG);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(listenAdresse).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", userAgent);
            c.setRequestProperty("Accept", "application/json");
            // The ETag is sent only while a stored list exists. Otherwise a 304 would leave
            // nothing to read.
            String alterZettel = gespeichert.isFile() ? leseText(merkzettel) : null;
            if (alterZettel != null && !alterZettel.isEmpty()) {
                c.setRequestProperty("If-None-Match", alterZettel);
            }

            int status = c.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Liste vorhanden = leseListe(gespeichert);
                // An unreadable stored list makes a 304 return null.
                if (vorhanden != null) vorhanden.frisch = true;
                return vorhanden;
            }
            if (status != HttpURLConnection.HTTP_OK) return leseListe(gespeichert);

            // Erst vollständig ziehen, dann deuten.
            byte[] neu = alles(c.getInputStream());
            Liste liste = auslesen(neu);
            if (liste == null) return leseListe(gespeichert);
            liste.frisch = true;

            Liste vorige = leseListe(gespeichert);
            ordner.mkdirs();
            // The previous list is replaced only on a build change. Repeated fetches of the same
            // build keep the older predecessor.
            if (vorige != null && !vorige.build.equals(liste.build)) {
                // Neuer Build: die bisherige Liste als Vorgänger aufheben.
                schreiben(new File(ordner, LISTE_VORHER), leseBytes(gespeichert));
            }
            schreiben(gespeichert, neu);
            String etag = c.getHeaderField("ETag");
            if (etag != null) {
                schreiben(merkzettel, etag.getBytes(UTF8));
            } else {
                // With no ETag in the response the old one is removed, so the next request is
                // unconditional.
                merkzettel.delete();
            }
            return liste;
        } catch (IOException | RuntimeException e) {
            // Network, parse or write errors fall back to the stored list, which is then not
            // fresh. That run does no cleanup and no download.
            return leseListe(gespeichert);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    static Liste auslesen(byte[] daten) {
        try {
            JSONObject o = new JSONObject(new String(daten, UTF8));
            // Only format 1 is accepted. "basis" may be missing, but if present it must match
            // exactly. One malformed entry rejects the whole list.
            if (o.optInt("format") != 1) return null;
            if (!Paketspeicher.PAKET_PRAEFIX.equals(
                    o.optString("basis", Paketspeicher.PAKET_PRAEFIX))) return null;
            String build = o.getString("build");
            JSONArray jd = o.getJSONArray("dateien");
            List<Eintrag> eintraege = new ArrayList<Eintrag>(jd.length());
            for (int i = 0; i < jd.length(); i++) {
                JSONArray e = jd.getJSONArray(i);
                // Eintrag: [pfad, bytes, kern (1 = ja)]
                eintraege.add(new Eintrag(e.getString(0), e.getLong(1), e.optInt(2) == 1));
            }
            JSONObject app = o.optJSONObject("app");
            return new Liste(build, eintraege,
                    app == null ? null : app.optString("version", null),
                    app == null ? 0 : app.optInt("versionCode", 0),
                    app == null ? null : app.optString("url", null),
                    app == null ? 0 : app.optLong("bytes", 0),
                    app == null ? null : sha256(app.optString("sha256", null)));
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    /** Gibt eine gültige SHA-256-Prüfsumme (64 Hex-Zeichen) klein geschrieben zurück, sonst {@code null}. */
    private static String sha256(String h) {
        // Example: 64 uppercase hex characters come back lowercased. 63 characters or any non-hex
        // character give null.
        return h != null && h.matches("[0-9a-fA-F]{64}") ? h.toLowerCase(Locale.ROOT) : null;
    }

    static final class Liste {
        final String build;
        final List<Eintrag> eintraege;
        final String appVersion;
        final int appVersionCode;
        final String appAdresse;
        final long appBytes;
        final String appSha256;
        /**
         * Set only by holeListe. Lists read from disk start out not fresh.
         */
        boolean frisch; // neu geladen oder vom Server bestätigt

        Liste(String build, List<Eintrag> eintraege,
              String appVersion, int appVersionCode, String appAdresse, long appBytes, String appSha256) {
            this.build = build;
            this.eintraege = eintraege;
            this.appVersion = appVersion;
            this.appVersionCode = appVersionCode;
            this.appAdresse = appAdresse;
            this.appBytes = appBytes;
            this.appSha256 = appSha256;
        }

        /**
         * Duplicate paths collapse into one.
         */
        Set<String> pfade() {
            Set<String> s = new HashSet<String>();
            for (Eintrag e : eintraege) s.add(e.pfad);
            return s;
        }
    }

    static final class Eintrag {
        final String pfad;
        final long bytes;
        final boolean kern;

        Eintrag(String pfad, long bytes, boolean kern) {
            this.pfad = pfad;
            this.bytes = bytes;
            this.kern = kern;
        }
    }

    private static byte[] leseBytes(File f) {
        try {
            return f.isFile() ? alles(new FileInputStream(f)) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static Liste leseListe(File f) {
        byte[] daten = leseBytes(f);
        return daten == null ? null : auslesen(daten);
    }

    private static String leseText(File f) {
        byte[] daten = leseBytes(f);
        return daten == null ? null : new String(daten, UTF8).trim();
    }

    private static byte[] alles(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] puffer = new byte[16384];
            // Reads until end of stream in 16 KiB chunks. The stream is closed even when reading
            // fails.
            for (int n; (n = in.read(puffer)) >= 0; ) out.write(puffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void schreiben(File ziel, byte[] daten) throws IOException {
        // Null writes nothing. For example, no predecessor file is created when the stored list
        // cannot be read.
        if (daten == null) return;
        // Erst in eine Nebendatei schreiben, dann umbenennen.
        File neu = new File(ziel.getParentFile(), ziel.getName() + ".neu");
        OutputStream out = new FileOutputStream(neu);
        try {
            out.write(daten);
        } finally {
            out.close();
        }
        if (!neu.renameTo(ziel)) {
            neu.delete();
            throw new IOException("Umbenennen scheiterte: " + ziel);
        }
    }
}
