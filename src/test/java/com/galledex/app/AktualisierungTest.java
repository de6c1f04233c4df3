/*
 * Runs Aktualisierung against a local Testserver: laden must accept only a package whose size and
 * SHA-256 match, report progress, send the given user agent and leave no file on any failure.
 * aufraeumen must keep only packages newer than the given version code.
 */
package com.galledex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AktualisierungTest {

    private static final byte[] PAKET = "0123456789".getBytes(UTF_8);

    private static File ziel() throws Exception {
        // A fresh folder for each call, so failed loads can be shown to leave it empty.
        return Aktualisierung.ablage(Files.createTempDirectory("ablage").toFile(), 4);
    }

    @Test public void laedtNurGeprueftePakete() throws Exception {
        try (Testserver server = new Testserver()) {
            server.setze("/a.apk", 200, PAKET);
            String adresse = server.ursprung() + "/a.apk";
            String summe = HauptansichtTest.sha256(PAKET);
            File ziel = ziel();
            List<Integer> stand = new ArrayList<>();

            // The checksum is passed upper-case, so the comparison ignores case; stand::add
            // records each progress value.
            assertTrue(Aktualisierung.laden(adresse, 10, summe.toUpperCase(), ziel, "GalledexApp/2.1.0", stand::add));
            assertArrayEquals(PAKET, Files.readAllBytes(ziel.toPath()));
            // The last reported value is 100 once all 10 bytes have arrived.
            assertEquals(100, (int) stand.get(stand.size() - 1));
            assertEquals("GalledexApp/2.1.0", server.letzteAnfrage.getFirst("User-Agent"));

            File falsch = ziel();
            // Wrong hash, then a size of 11 against the 10 real bytes, then a missing path.
            assertFalse(Aktualisierung.laden(adresse, 10, HauptansichtTest.sha256(new byte[1]), falsch, null, null));
            assertFalse(Aktualisierung.laden(adresse, 11, summe, falsch, null, null));
            assertFalse(Aktualisierung.laden(server.ursprung() + "/fehlt.apk", 0, null, falsch, null, null));
            // None of the three failures leaves a file, not even a partial one.
            assertEquals(0, falsch.getParentFile().list().length);
        }
    }

    @Test public void aufraeumenBehaeltNurNeuerePakete() throws Exception {
        File ordner = Files.createTempDirectory("ablage").toFile();
        for (String name : new String[] {"galledex-2.apk", "galledex-3.apk", "galledex-4.apk",
                "galledex-4.apk.teil", "galledex-x.apk", "brief.pdf"}) {
            assertTrue(new File(ordner, name).createNewFile());
        }
        // Returns 4, the number deleted: versions 2 and 3, the .teil file and the unparsable name;
        // brief.pdf is not a package and stays.
        assertEquals(4, Aktualisierung.aufraeumen(ordner, 3));
        String[] rest = ordner.list();
        Arrays.sort(rest);
        assertArrayEquals(new String[] {"brief.pdf", "galledex-4.apk"}, rest);
    }
}
