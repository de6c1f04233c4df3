/*
 * Shows that Bruecke does nothing for an untrusted page and that trust is checked on every call,
 * not only when a session opens. The host's sprachausgabe throws if it is ever reached, and
 * everything that arrives is collected in erhalten.
 */
package com.galledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ohne Vertrauen wirkt die Bruecke nicht, nur das Abbrechen raeumt auf. */
@RunWith(RobolectricTestRunner.class)
public class BrueckeTest {

    private final List<String> erhalten = new ArrayList<>();

    @Test public void unvertrauteSeiteErreichtNichts() throws Exception {
        File ordner = Files.createTempDirectory("ablage").toFile();
        Dateiablage ablage = new Dateiablage(ordner, (pfad, name, typ) -> erhalten.add(name));
        Bruecke bruecke = new Bruecke(new Bruecke.Wirt() {
            @Override public Sprachausgabe sprachausgabe() { throw new AssertionError(); }
            @Override public Dateiablage dateiablage() { return ablage; }
            @Override public void drucken(String daten) { erhalten.add(daten); }
        });
        // Untrusted: stimmen and dateiBeginnen return empty strings, and sprechen, stoppen and
        // drucken have no effect.
        assertEquals("", bruecke.stimmen());
        bruecke.sprechen("Hallo", "de", "", 1, 1, "a");
        bruecke.stoppen();
        assertEquals("", bruecke.dateiBeginnen("a.txt", "text/plain"));
        bruecke.drucken("<p>");

        bruecke.vertraut = true;
        String sitzung = bruecke.dateiBeginnen("a.txt", "text/plain");
        assertTrue(bruecke.dateiTeil(sitzung, "SGFsbG8="));
        // Losing trust in the middle of a session rejects later parts, and finishing then writes
        // no file.
        bruecke.vertraut = false;
        assertFalse(bruecke.dateiTeil(sitzung, "SGFsbG8="));
        bruecke.dateiAbschliessen(sitzung);
        assertEquals(0, ordner.list().length);

        bruecke.vertraut = true;
        // Trusted drucken(null) reaches the host as "", the only entry in erhalten at the end.
        bruecke.drucken(null);
        String offen = bruecke.dateiBeginnen("b.txt", "");
        bruecke.vertraut = false;
        // Aborting still works without trust and removes the open session's file.
        bruecke.dateiAbbrechen(offen);
        assertEquals(0, ordner.list().length);
        assertEquals(List.of(""), erhalten);
    }
}
