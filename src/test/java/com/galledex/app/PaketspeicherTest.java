/*
 * Tests Paketspeicher in four areas: how addresses map to local storage paths, and how intercepted
 * WebView requests are answered from disk, from the bundled Mitgeliefert set or from the network.
 * It also checks that partial downloads are never stored, and covers cleanup of stale files, the
 * media size limit and the Mitgeliefert list format. Each test instance gets its own temporary
 * basis. speicher uses Konfig.URSPRUNG, while the network tests build a second Paketspeicher on
 * the same basis for the test server's origin.
 */
package com.galledex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaketspeicherTest {

    private final File basis;
    private final Paketspeicher speicher;

    public PaketspeicherTest() throws Exception {
        basis = Files.createTempDirectory("speicher").toFile();
        speicher = new Paketspeicher(basis, Konfig.URSPRUNG);
    }

    /**
     * Returns the path relative to basis with forward slashes, or null when ablageFuer rejects the
     * address; the +1 skips the separator after basis.
     */
    private String ablage(String adresse) {
        File datei = speicher.ablageFuer(Uri.parse(adresse));
        return datei == null ? null
                : datei.getPath().substring(basis.getPath().length() + 1).replace('\\', '/');
    }

    private static WebResourceResponse hole(Paketspeicher speicher, String adresse,
            String methode, Map<String, String> kopf) {
        return speicher.abfangen(HauptansichtTest.anfrage(adresse, methode, kopf));
    }

    private static String lies(WebResourceResponse antwort) throws Exception {
        try (InputStream ein = antwort.getData()) {
            return new String(ein.readAllBytes(), UTF_8);
        }
    }

    /**
     * _next/static addresses map under paket with the query dropped. Foreign hosts, an encoded
     * "..", empty segments and a trailing slash are refused. images map under medien with case
     * kept, but not with a query or a .js name. assets need a dotted 12-character segment such as
     * 0123456789ab before the extension.
     */
    @Test public void nurEigeneUndSichereAblagepfade() {
        String u = Konfig.URSPRUNG;
        assertEquals("paket/chunks/a.js", ablage(u + "/_next/static/chunks/a.js?v=2"));
        assertNull(ablage("https://andere.example/_next/static/chunks/a.js"));
        assertNull(ablage(u + "/_next/static/%2e%2e/a.js"));
        assertNull(ablage(u + "/_next/static/a//b.js"));
        assertNull(ablage(u + "/_next/static/a/"));
        assertEquals("medien/images/x.PNG", ablage(u + "/images/x.PNG"));
        assertNull(ablage(u + "/images/x.png?gross=1"));
        assertNull(ablage(u + "/images/x.js"));
        assertEquals("medien/assets/charakter/held.0123456789ab.glb",
                ablage(u + "/assets/charakter/held.0123456789ab.glb"));
        assertNull(ablage(u + "/assets/charakter/held.glb"));
    }

    @Test public void antwortetAusSpeicherReserveUndNetz() throws Exception {
        try (Testserver server = new Testserver()) {
            Paketspeicher netz = new Paketspeicher(basis, server.ursprung());
            String paket = server.ursprung() + "/_next/static/";
            Map<String, String> ohne = Collections.emptyMap();
            server.setze("/_next/static/neu.css", 200, "b{}".getBytes(UTF_8));

            // The first GET goes to the server and expects text/css for the .css path.
            WebResourceResponse erst = hole(netz, paket + "neu.css", "GET", ohne);
            assertEquals("text/css", erst.getMimeType());
            assertEquals("b{}", lies(erst));
            // Even with the server now failing, the body stored by the first fetch is still
            // served.
            server.setze("/_next/static/neu.css", 500, new byte[0]);
            assertEquals("b{}", lies(hole(netz, paket + "neu.css", "GET", ohne)));

            // The stream lambda echoes the name it is asked for, so "aus r1.js" proves that alt.js
            // was resolved through the mapping to r1.js.
            netz.mitgeliefert(new Mitgeliefert(
                    datei -> new ByteArrayInputStream(("aus " + datei).getBytes(UTF_8)),
                    Collections.singletonMap("alt.js", "r1.js")));
            assertEquals("aus r1.js", lies(hole(netz, paket + "alt.js", "GET", ohne)));
            assertTrue(netz.hatPaketDatei("alt.js"));

            // An error response is passed on with its status and body but not written to disk.
            server.setze("/_next/static/weg.js", 404, "fehlt".getBytes(UTF_8));
            WebResourceResponse fehler = hole(netz, paket + "weg.js", "GET", ohne);
            assertEquals(404, fehler.getStatusCode());
            assertEquals("fehlt", lies(fehler));
            assertFalse(netz.paketDatei("weg.js").exists());

            // Range requests and non-GET methods make abfangen return null instead of answering.
            Map<String, String> bereich = new HashMap<>();
            bereich.put("range", "bytes=0-1");
            assertNull(hole(netz, paket + "neu.css", "GET", bereich));
            assertNull(hole(netz, paket + "neu.css", "POST", ohne));
        }
    }

    @Test public void abgebrochenesLesenLegtNichtsAb() throws Exception {
        try (Testserver server = new Testserver()) {
            Paketspeicher netz = new Paketspeicher(basis, server.ursprung());
            server.setze("/_next/static/gross.js", 200, new byte[100000]);
            WebResourceResponse antwort = hole(netz,
                    server.ursprung() + "/_next/static/gross.js", "GET", null);
            // Only 10 of 100000 bytes are read before the stream is closed, so no file may be
            // stored.
            antwort.getData().read(new byte[10]);
            antwort.getData().close();
            assertFalse(netz.paketDatei("gross.js").exists());

            // With an expected length of 99999, the 100000-byte body is refused and paket stays
            // empty; with the matching length the file is stored whole.
            assertFalse(netz.vorladen("gross.js", 99999));
            assertEquals(0, new File(basis, "paket").list().length);
            assertTrue(netz.vorladen("gross.js", 100000));
            assertEquals(100000, netz.paketDatei("gross.js").length());
        }
    }

    /**
     * Writes a file of the given size under basis and sets its modification time back by alterMs.
     */
    private File datei(String pfad, long alterMs, int bytes) throws Exception {
        File datei = new File(basis, pfad);
        datei.getParentFile().mkdirs();
        Files.write(datei.toPath(), new byte[bytes]);
        datei.setLastModified(System.currentTimeMillis() - alterMs);
        return datei;
    }

    /**
     * aufraeumen keeps the listed a/aktiv.js and the fresh .teil- file. It deletes the unlisted
     * alt.js and the 11-minute-old partial, which is the count of 2, and it also removes the
     * emptied folder b.
     */
    @Test public void aufraeumenUndMedienBegrenzen() throws Exception {
        File aktiv = datei("paket/a/aktiv.js", 0, 1);
        File alt = datei("paket/b/alt.js", 0, 1);
        File teilNeu = datei("paket/c.js.teil-1", 0, 1);
        File teilAlt = datei("paket/d.js.teil-2", 11 * 60 * 1000L, 1);
        assertEquals(2, speicher.aufraeumen(new HashSet<>(Collections.singleton("a/aktiv.js"))));
        assertTrue(aktiv.exists() && teilNeu.exists());
        assertFalse(alt.exists() || teilAlt.exists() || alt.getParentFile().exists());

        // The three 40-byte media files total 120 bytes, so a limit of 120 deletes nothing. With a
        // limit of 90 the two oldest by modification time are deleted, although removing one would
        // already bring 120 down to 80.
        File aeltestes = datei("medien/images/1.png", 3000, 40);
        File mittleres = datei("medien/images/2.png", 2000, 40);
        File neuestes = datei("medien/images/3.png", 1000, 40);
        assertEquals(0, speicher.medienBegrenzen(120));
        assertEquals(2, speicher.medienBegrenzen(90));
        assertFalse(aeltestes.exists() || mittleres.exists());
        assertTrue(neuestes.exists());
    }

    /**
     * Each line holds a file name, a tab and a key, and the map runs from key to name. Lines are
     * skipped when the name is empty, the key is empty, there is no tab, the name contains a slash
     * or the name starts with a dot. The key is trimmed, so the last line's " Haupt " replaces
     * a.js with c.js.
     */
    @Test public void mitgelieferteListeUeberspringtUngueltigeZeilen() throws Exception {
        String liste = "a.js\tHaupt\n\tleer\nb.js\t\nohne-tab\nx/y.js\tOrdner\n.v.js\tVersteckt\n"
                + "c.js\t Haupt \n";
        Map<String, String> namen = Mitgeliefert.auslesen(
                new ByteArrayInputStream(liste.getBytes(UTF_8)));
        assertEquals(Collections.singletonMap("Haupt", "c.js"), namen);
        assertFalse(Mitgeliefert.LEER.hat("Haupt"));
    }
}
