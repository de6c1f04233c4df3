/*
 * Asks the provider through a ContentResolver, as another app would, and checks that names leaving
 * its folder are refused by query, delete and open. It also checks that getType follows the file
 * extension.
 */
package com.galledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateiProviderTest {

    private final Context kontext = RuntimeEnvironment.getApplication();
    private final ContentResolver aufloeser = kontext.getContentResolver();

    private static Uri uri(String pfad) {
        return Uri.parse("content://com.galledex.app.dateien/" + pfad);
    }

    @Test public void namenAusserhalbDesOrdnersWerdenAbgewiesen() throws Exception {
        File daneben = new File(kontext.getCacheDir(), "geheim");
        assertTrue(daneben.createNewFile());
        // An encoded "../", a hidden dot name, a nested path and an encoded ".." are all refused;
        // each refusal appears as null, 0 or FileNotFoundException.
        for (String pfad : new String[] {"..%2Fgeheim", ".versteckt", "a/b", "%2E%2E"}) {
            assertNull(aufloeser.query(uri(pfad), null, null, null, null));
            assertEquals(0, aufloeser.delete(uri(pfad), null, null));
            try {
                aufloeser.openInputStream(uri(pfad)).close();
                fail(pfad);
            } catch (FileNotFoundException erwartet) {
                // abgewiesen
            }
        }
        // The file placed next to the folder survives every attempt.
        assertTrue(daneben.exists());
    }

    @Test public void typNachEndung() {
        assertEquals(Aktualisierung.APK_TYP, aufloeser.getType(uri("galledex-4.apk")));
        // An unknown extension falls back to a generic binary type.
        assertEquals("application/octet-stream", aufloeser.getType(uri("x.teil")));
    }
}
