/*
 * Pins Adressen's rules with plain Uri and Intent values under Robolectric: how entscheiden sorts
 * addresses by scheme and host, which intents zielAdresse accepts as a start address, that
 * mitAppKennung appends the marker only once, and how dateiname strips paths and unusable
 * characters.
 */
package com.galledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdressenTest {

    private static int art(String adresse) {
        return Adressen.entscheiden(Uri.parse(adresse));
    }

    private static String ziel(String adresse) {
        return Adressen.zielAdresse(new Intent(Intent.ACTION_VIEW, Uri.parse(adresse)));
    }

    @Test public void entscheidetNachSchemaUndHost() {
        // Scheme and host are compared without case.
        assertEquals(Adressen.LADEN, art("HTTPS://LERNZENTRUM.EXAMPLE/kurs"));
        assertEquals(Adressen.SICHER_LADEN, art("http://www.lernzentrum.example/"));
        // A host that only begins with the own host name counts as foreign.
        assertEquals(Adressen.EXTERN, art("https://www.lernzentrum.example.boese.example/"));
        assertEquals(Adressen.EXTERN, art("http://andere.example/"));
        assertEquals(Adressen.SICHERN, art("blob:https://www.lernzentrum.example/1"));
        assertEquals(Adressen.LADEN, art("about:blank"));
        assertEquals(Adressen.EXTERN, art("tel:+4930123"));
        // Local files are blocked, as is a null address on the next line.
        assertEquals(Adressen.SPERREN, art("file:///sdcard/x"));
        assertEquals(Adressen.SPERREN, Adressen.entscheiden(null));
    }

    @Test public void startzielNurEigeneAdressen() {
        assertEquals(Konfig.START_ADRESSE, Adressen.zielAdresse(null));
        assertEquals(Konfig.START_ADRESSE, ziel("https://andere.example/kurs"));
        assertEquals(Konfig.START_ADRESSE, ziel("ftp://www.lernzentrum.example/kurs"));
        assertEquals("https://www.lernzentrum.example/k?a=1", ziel("https://www.lernzentrum.example/k?a=1"));
    }

    @Test public void appKennungWirdEinmalAngehaengt() {
        // A null agent yields the marker alone; surrounding whitespace is trimmed before the
        // marker is appended.
        assertEquals("GalledexApp/2.1.0", Adressen.mitAppKennung(null));
        String einmal = Adressen.mitAppKennung("  Mozilla/5.0 ");
        assertEquals("Mozilla/5.0 GalledexApp/2.1.0", einmal);
        // Applying it again to its own output changes nothing.
        assertEquals(einmal, Adressen.mitAppKennung(einmal));
    }

    @Test public void dateinamenWerdenBereinigt() {
        // Only the part after the last slash or backslash is kept.
        assertEquals("c.pdf", Adressen.dateiname("a/b\\c.pdf", "Download"));
        // Leading dots and characters such as < and > are removed; a name with nothing usable left
        // falls back to the given default.
        assertEquals("versteckt", Adressen.dateiname("..vers<>teckt", "Download"));
        assertEquals("Download", Adressen.dateiname(" ?* ", "Download"));
        // 150 x's plus ".pdf" are cut to 116 x's, so the result is 120 characters long and keeps
        // its extension.
        assertEquals("x".repeat(116) + ".pdf", Adressen.dateiname("x".repeat(150) + ".pdf", ""));
    }
}
