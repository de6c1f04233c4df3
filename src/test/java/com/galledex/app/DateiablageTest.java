/*
 * Drives Dateiablage directly: base64 parts are appended into one file, and the finish callback
 * receives the cleaned name, trimmed type and content. Invalid input or an abort discards the
 * session, and aufraeumen removes only old files.
 */
package com.galledex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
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

@RunWith(RobolectricTestRunner.class)
public class DateiablageTest {

    private final List<String> fertig = new ArrayList<>();

    private Dateiablage ablage(File ordner) {
        // Records each finished file as name|type|content, so a single string comparison checks
        // all three.
        return new Dateiablage(ordner, (pfad, name, typ) -> {
            try {
                fertig.add(name + "|" + typ + "|" + new String(Files.readAllBytes(pfad.toPath()), UTF_8));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test public void teileErgebenEineDatei() throws Exception {
        Dateiablage ablage = ablage(Files.createTempDirectory("ablage").toFile());
        // Path parts are stripped from the name and spaces are trimmed from the type.
        String sitzung = ablage.beginnen("../../Bericht.txt", " text/plain ");
        // Each part is decoded on its own; "SGFs" and "bG8=" together give "Hallo".
        assertTrue(ablage.teil(sitzung, "SGFs"));
        assertTrue(ablage.teil(sitzung, "bG8="));
        ablage.abschliessen(sitzung);
        // After finishing, the session is gone; the second abschliessen produces no second
        // callback.
        assertFalse(ablage.teil(sitzung, "SGFs"));
        ablage.abschliessen(sitzung);
        assertEquals(List.of("Bericht.txt|text/plain|Hallo"), fertig);
    }

    @Test public void ungueltigesBase64VerwirftDieSitzung() throws Exception {
        File ordner = Files.createTempDirectory("ablage").toFile();
        Dateiablage ablage = ablage(ordner);
        String sitzung = ablage.beginnen(null, null);
        // Five base64 characters cannot be decoded, so the part is rejected and the session is
        // discarded with no file left.
        assertFalse(ablage.teil(sitzung, "SGFsb"));
        assertEquals(0, ordner.list().length);
        ablage.abschliessen(sitzung);
        // An unknown session id is rejected.
        assertFalse(ablage.teil("unbekannt", "SGFs"));

        ablage.abbrechen(ablage.beginnen("a", "b"));
        assertEquals(0, ordner.list().length);
        assertTrue(fertig.isEmpty());
    }

    @Test public void aufraeumenLoeschtNurAlteDateien() throws Exception {
        File ordner = Files.createTempDirectory("ablage").toFile();
        File alt = new File(ordner, "alt");
        File neu = new File(ordner, "neu");
        assertTrue(alt.createNewFile() && neu.createNewFile());
        // Backdated by 61 minutes so it counts as old; the new file must survive.
        alt.setLastModified(System.currentTimeMillis() - 61 * 60 * 1000L);
        ablage(ordner).aufraeumen();
        assertFalse(alt.exists());
        assertTrue(neu.exists());
    }
}
