/*
 * Serves files from one subfolder of the app cache over content: URIs whose authority is the
 * package name plus ".dateien" and whose path is a single file name. The static helpers create
 * that folder, build the matching URI and delete files older than a day. Every provider method
 * that touches a file resolves its URI through datei, which rejects anything but one segment
 * matching NAME. insert returns null and update returns 0, so files can be opened, described,
 * typed and deleted but not created or changed here.
 */
package com.galledex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.regex.Pattern;

/** Stellt Dateien aus einem Ordner im App-Cache ueber content:-Adressen
 *  bereit. */
public final class DateiProvider extends ContentProvider {

    /** Unter diesem Namen liegt der Ordner im Cache. */
    static final String ORDNER = "aufnahmen";

    /** Strenge Namenspruefung: kein Punkt am Anfang und keine Schraegstriche,
     *  damit kein Name aus dem Ordner herausfuehrt. */
    private static final Pattern NAME =
            Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]{0,120}");

    static String autoritaet(Context kontext) {
        return kontext.getPackageName() + ".dateien";
    }

    /** Der Ordner im Cache; wird bei Bedarf angelegt. */
    static File ordner(Context kontext) {
        // The folder is created on each call if it is missing; a failed mkdirs is not reported, so
        // later opens in it simply fail.
        File ordner = new File(kontext.getCacheDir(), ORDNER);
        if (!ordner.isDirectory()) ordner.mkdirs();
        return ordner;
    }

    /** Die content://-Adresse einer Datei im Ordner. */
    static Uri adresse(Context kontext, File datei) {
        return new Uri.Builder()
                .scheme("content")
                .authority(autoritaet(kontext))
                .appendPath(datei.getName())
                .build();
    }

    /** Loescht Dateien, die aelter als ein Tag sind. */
    static void aufraeumen(Context kontext) {
        File[] dateien = ordner(kontext).listFiles();
        if (dateien == null) return;
        // 24 * 60 * 60 = 86400 stays an int, then times 1000L gives 86,400,000 ms as a long.
        long erloschen = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        for (File datei : dateien) {
            if (datei.lastModified() < erloschen) datei.delete();
        }
    }

    private File datei(Uri uri) throws FileNotFoundException {
        Context kontext = getContext();
        List<String> teile = uri.getPathSegments();
        // getContext is null before the provider is attached; a path like "a/b" has two segments
        // and ".x" fails the pattern, so both end here.
        if (kontext == null || teile.size() != 1
                || !NAME.matcher(teile.get(0)).matches()) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        return new File(ordner(kontext), teile.get(0));
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String modus)
            throws FileNotFoundException {
        // parseMode turns a mode string such as "r" or "rw" into flags; open throws
        // FileNotFoundException when the file is absent.
        return ParcelFileDescriptor.open(datei(uri), ParcelFileDescriptor.parseMode(modus));
    }

    @Override public Cursor query(Uri uri, String[] spalten, String auswahl,
            String[] argumente, String sortierung) {
        File datei;
        try {
            datei = datei(uri);
        } catch (FileNotFoundException nichtDa) {
            return null;
        }
        // A null projection yields the two standard columns for name and size.
        if (spalten == null) spalten = new String[]{"_display_name", "_size"};
        Object[] werte = new Object[spalten.length];
        // Requested columns other than these two stay null in the single row.
        for (int i = 0; i < spalten.length; i++) {
            if ("_display_name".equals(spalten[i])) werte[i] = datei.getName();
            else if ("_size".equals(spalten[i])) werte[i] = datei.length();
        }
        MatrixCursor cursor = new MatrixCursor(spalten, 1);
        cursor.addRow(werte);
        return cursor;
    }

    @Override public String getType(Uri uri) {
        // Only the last segment is used; this method does not check the name against NAME.
        String name = uri.getLastPathSegment();
        // APK-Dateien erhalten den Typ fuer den Paketinstaller.
        if (name != null && name.endsWith(".apk")) {
            return Aktualisierung.APK_TYP;
        }
        String typ = name == null ? null : Paketspeicher.typ(name);
        return typ == null ? "application/octet-stream" : typ;
    }

    @Override public Uri insert(Uri uri, ContentValues werte) {
        return null;
    }

    @Override public int delete(Uri uri, String auswahl, String[] argumente) {
        try {
            // Counts 1 only when the file existed and was removed.
            return datei(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException nichtDa) {
            return 0;
        }
    }

    @Override public int update(Uri uri, ContentValues werte, String auswahl,
            String[] argumente) {
        return 0;
    }
}
