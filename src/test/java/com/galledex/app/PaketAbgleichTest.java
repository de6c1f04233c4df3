/*
 * Tests PaketAbgleich against a local Testserver in four areas: reading the file list JSON,
 * refetching the list with ETag and 304, choosing which files to download from the network flags,
 * and keeping the previous build's files while reporting a new app version. Each test creates its
 * own temporary folder. The reporter lambda appends to meldungen, which is shared by all runs
 * within one test.
 */
package com.galledex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaketAbgleichTest {

    /**
     * Gets one "version|code|sha" string per report from the PaketAbgleich callback; JUnit builds
     * a new instance per test method, so each test starts with an empty list.
     */
    private final List<String> meldungen = new ArrayList<>();

    /**
     * The dateien text is inserted raw between the brackets, and the app key is added only for
     * non-null app; liste("b", "[\"a.js\",1,1]", null) gives
     * {"format":1,"build":"b","dateien":[["a.js",1,1]]}.
     */
    private static byte[] liste(String build, String dateien, String app) {
        return ("{\"format\":1,\"build\":\"" + build + "\",\"dateien\":[" + dateien + "]"
                + (app == null ? "" : ",\"app\":" + app) + "}").getBytes(UTF_8);
    }

    /**
     * The Netz answers are fixed by the three flags, the user agent is "Test", and every report
     * goes into meldungen; speicher may be null when a test only fetches the list.
     */
    private PaketAbgleich abgleich(Paketspeicher speicher, File ordner, Testserver server,
            final boolean verbunden, final boolean gebremst, final boolean sparmodus) {
        return new PaketAbgleich(speicher, ordner, server.ursprung() + "/liste.json", "Test",
                new PaketAbgleich.Netz() {
                    @Override public boolean verbunden() { return verbunden; }
                    @Override public boolean gebremst() { return gebremst; }
                    @Override public boolean sparmodus() { return sparmodus; }
                }, (version, code, adresse, bytes, sha) -> meldungen.add(version + "|" + code + "|" + sha), 3);
    }

    private static File ordner() throws Exception {
        return Files.createTempDirectory("abgleich").toFile();
    }

    /**
     * A format other than 1 is rejected, as is an extra basis key or an entry holding only a name.
     * A third entry value of 1 sets kern, and a missing third value leaves it false. The
     * 64-character app sha256 is lowercased, while the short "abc" yields a null appSha256.
     */
    @Test public void listeNurImFormatEins() {
        assertNull(PaketAbgleich.auslesen("{\"format\":2,\"build\":\"b\",\"dateien\":[]}".getBytes(UTF_8)));
        assertNull(PaketAbgleich.auslesen("{\"format\":1,\"basis\":\"/x/\",\"build\":\"b\",\"dateien\":[]}".getBytes(UTF_8)));
        assertNull(PaketAbgleich.auslesen(liste("b", "[\"a.js\"]", null)));
        String gross = "ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789";
        PaketAbgleich.Liste l = PaketAbgleich.auslesen(liste("b", "[\"a.js\",3,1],[\"b.js\",4]",
                "{\"versionCode\":4,\"url\":\"u\",\"sha256\":\"" + gross + "\"}"));
        assertTrue(l.eintraege.get(0).kern);
        assertFalse(l.eintraege.get(1).kern);
        assertEquals(gross.toLowerCase(), l.appSha256);
        assertNull(PaketAbgleich.auslesen(liste("b", "", "{\"sha256\":\"abc\"}")).appSha256);
    }

    /**
     * The first 200 response brings an ETag. The next request must send it back as If-None-Match,
     * and a 304 then returns the remembered list, still frisch. A 500 falls back to that list
     * marked not frisch.
     */
    @Test public void etagUnd304() throws Exception {
        try (Testserver server = new Testserver()) {
            File ordner = ordner();
            PaketAbgleich abgleich = abgleich(null, ordner, server, true, false, false);
            server.setze("/liste.json", 200, liste("b1", "", null), "ETag", "\"e1\"");
            assertTrue(abgleich.holeListe().frisch);

            server.setze("/liste.json", 304, new byte[0]);
            PaketAbgleich.Liste bestaetigt = abgleich.holeListe();
            assertEquals("\"e1\"", server.letzteAnfrage.getFirst("If-None-Match"));
            assertEquals("Test", server.letzteAnfrage.getFirst("User-Agent"));
            assertTrue(bestaetigt.frisch);
            assertEquals("b1", bestaetigt.build);

            server.setze("/liste.json", 500, new byte[0]);
            PaketAbgleich.Liste alt = abgleich.holeListe();
            assertFalse(alt.frisch);
            assertEquals("b1", alt.build);
        }
    }

    /** Laedt je nach Netzlage und gibt zurueck, welche Dateien danach vorliegen. */
    private String lauf(Testserver server, boolean verbunden, boolean gebremst, boolean spar)
            throws Exception {
        File ordner = ordner();
        Paketspeicher speicher = new Paketspeicher(ordner, server.ursprung());
        abgleich(speicher, ordner, server, verbunden, gebremst, spar).abgleichen();
        StringBuilder da = new StringBuilder();
        // The names are checked in a fixed order, so the result lists the present files
        // space-separated in that order, e.g. "k.js n.js".
        for (String name : new String[] {"k.js", "n.js", "g.js"}) {
            if (speicher.paketDatei(name).isFile()) da.append(name).append(' ');
        }
        return da.toString().trim();
    }

    /**
     * k.js has kern 1; n.js and g.js have 0. g.js is listed with 5000000 bytes although the server
     * sends one. Without verbunden nothing loads, and with gebremst plus sparmodus nothing loads
     * either. gebremst alone loads only k.js. sparmodus alone loads k.js and n.js but skips the
     * large g.js.
     */
    @Test public void laedtJeNachNetzlage() throws Exception {
        try (Testserver server = new Testserver()) {
            server.setze("/liste.json", 200, liste("b1",
                    "[\"k.js\",1,1],[\"n.js\",1,0],[\"g.js\",5000000,0]", null));
            server.setze("/_next/static/k.js", 200, new byte[1]);
            server.setze("/_next/static/n.js", 200, new byte[1]);
            server.setze("/_next/static/g.js", 200, new byte[1]);
            assertEquals("", lauf(server, false, false, false));
            assertEquals("", lauf(server, true, true, true));
            assertEquals("k.js", lauf(server, true, true, false));
            assertEquals("k.js n.js", lauf(server, true, false, true));
        }
    }

    @Test public void behaeltDateienDesVorigenBuildsUndMeldetNeueVersion() throws Exception {
        try (Testserver server = new Testserver()) {
            File ordner = ordner();
            Paketspeicher speicher = new Paketspeicher(ordner, server.ursprung());
            // All network flags are false, so abgleichen downloads nothing and the test writes the
            // package files by hand.
            PaketAbgleich abgleich = abgleich(speicher, ordner, server, false, false, false);
            server.setze("/liste.json", 200, liste("b1", "[\"alt.js\",1,1]",
                    "{\"version\":\"2.1.0\",\"versionCode\":3,\"url\":\"u\"}"));
            abgleich.abgleichen();
            // The paket folder is created by hand because no download has made it; alt.js is
            // listed in b1, weg.js in no list.
            new File(ordner, "paket").mkdirs();
            for (String name : new String[] {"alt.js", "weg.js"}) {
                Files.write(speicher.paketDatei(name).toPath(), new byte[1]);
            }
            server.setze("/liste.json", 200, liste("b2", "[\"neu.js\",1,1]",
                    "{\"version\":\"2.2.0\",\"versionCode\":4,\"url\":\"u\"}"));
            // After switching to b2, alt.js from the previous build survives, while weg.js, listed
            // in neither build, is deleted.
            abgleich.abgleichen();
            assertTrue(speicher.paketDatei("alt.js").isFile());
            assertFalse(speicher.paketDatei("weg.js").exists());

            server.setze("/liste.json", 200, liste("b3", "", null));
            // alt.js is now in neither the current b3 list nor the previous b2 list, so it is
            // removed.
            abgleich.abgleichen();
            assertFalse(speicher.paketDatei("alt.js").exists());
            // Of the three runs, only the b2 app entry is reported; the sha is null because that
            // entry has no sha256.
            assertEquals(List.of("2.2.0|4|null"), meldungen);
        }
    }
}
