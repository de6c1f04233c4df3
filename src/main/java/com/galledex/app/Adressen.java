package com.galledex.app;

import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

/** Entscheidet, wohin eine Adresse gehoert: bleibt in der Hauptansicht,
 *  wird sicher nachgezogen, gesichert, an eine andere App gegeben oder
 *  gesperrt. */
final class Adressen {

    /** Bleibt in der Hauptansicht. */
    static final int LADEN = 0;
    /** http wird als https geladen, damit nichts im Klartext erscheint. */
    static final int SICHER_LADEN = 1;
    /** Geht an eine andere App. */
    static final int EXTERN = 2;
    /** blob- und data-Adressen. */
    static final int SICHERN = 3;
    /** Wird nicht geoeffnet. */
    static final int SPERREN = 4;

    /** Kennung, damit die Website erkennt, dass diese App sie anzeigt. */
    static final String APP_KENNUNG = "GalledexApp/";

    private Adressen() {}

    /**
     * Null becomes the empty string, which matches no scheme or host, so null input falls through
     * to rejection. Locale.ROOT keeps lower-casing independent of the device language.
     */
    private static String klein(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT);
    }

    private static boolean istEigenerHost(String host) {
        String eigen = klein(Konfig.HOST);
        String ohneWww = eigen.startsWith("www.") ? eigen.substring(4) : eigen;
        String gesucht = klein(host);
        return gesucht.equals(eigen) || gesucht.equals(ohneWww);
    }

    /** Nur https-Adressen der eigenen Website gelten als eigene. */
    static boolean istEigene(Uri uri) {
        // Unlike entscheiden, http is not accepted here even on the own host.
        return uri != null && "https".equals(klein(uri.getScheme()))
                && istEigenerHost(uri.getHost());
    }

    static int entscheiden(Uri uri) {
        if (uri == null) return SPERREN;
        String schema = klein(uri.getScheme());
        if (schema.equals("https") || schema.equals("http")) {
            // A foreign host goes to another app whether it uses http or https.
            if (!istEigenerHost(uri.getHost())) return EXTERN;
            return schema.equals("https") ? LADEN : SICHER_LADEN;
        }
        if (schema.equals("blob") || schema.equals("data")) return SICHERN;
        // about and javascript addresses stay in the view.
        if (schema.equals("about") || schema.equals("javascript")) return LADEN;
        if (schema.equals("mailto") || schema.equals("tel") || schema.equals("sms")
                || schema.equals("geo") || schema.equals("market") || schema.equals("intent")) {
            return EXTERN;
        }
        // Alle uebrigen Schemata werden gesperrt.
        return SPERREN;
    }

    /** Die https-Variante derselben Adresse. */
    static Uri sicher(Uri uri) {
        return uri.buildUpon().scheme("https").build();
    }

    /** Adresse, die beim Start geoeffnet wird. Nur eigene Ziele; http wird
     *  als https nachgezogen, alles andere fuehrt zur Startadresse. */
    static String zielAdresse(Intent intent) {
        Uri ziel = intent == null ? null : intent.getData();
        // The host is checked before the scheme. A foreign host, or any scheme other than http(s),
        // leads to the start address.
        if (ziel != null && istEigenerHost(ziel.getHost())) {
            String schema = klein(ziel.getScheme());
            if (schema.equals("https")) return ziel.toString();
            if (schema.equals("http")) return sicher(ziel).toString();
        }
        return Konfig.START_ADRESSE;
    }

    /** Haengt die App-Kennung an den Browser-User-Agent. Idempotent, damit
     *  die Kennung nicht doppelt angehaengt wird. */
    static String mitAppKennung(String ua) {
        String basis = ua == null ? "" : ua.trim();
        // An agent that already carries the marker is returned trimmed but otherwise unchanged.
        // "Mozilla/5.0" becomes "Mozilla/5.0 GalledexApp/2.1.0", and null or blank becomes
        // "GalledexApp/2.1.0".
        if (basis.contains(APP_KENNUNG)) return basis;
        String abstand = basis.isEmpty() ? "" : basis + " ";
        return abstand + APP_KENNUNG + Konfig.VERSION;
    }

    /** Bereinigt einen Namensvorschlag der Webseite zu einem gueltigen
     *  Dateinamen; bleibt nichts uebrig, gilt der Ersatz. */
    static String dateiname(String vorschlag, String ersatz) {
        String name = vorschlag == null ? "" : vorschlag.trim();
        // Only the text after the last slash or backslash survives, e.g. "a/b\c.pdf" becomes
        // "c.pdf".
        int schraeg = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (schraeg >= 0) name = name.substring(schraeg + 1);
        StringBuilder sauber = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char z = name.charAt(i);
            // Drops control characters, DEL and characters that Windows does not allow in file
            // names.
            if (z < 0x20 || z == 0x7f || "<>:\"|?*".indexOf(z) >= 0) continue;
            sauber.append(z);
        }
        name = sauber.toString().trim();
        // Fuehrende Punkte werden entfernt, damit keine versteckte Datei entsteht.
        while (name.startsWith(".")) name = name.substring(1);
        if (name.length() > 120) {
            // Kurze Endung beim Kuerzen erhalten.
            int punkt = name.lastIndexOf('.');
            // The extension is kept only if its dot is not the first character and the extension
            // is at most 10 characters including the dot. A 150-character name ending in ".pdf"
            // becomes 116 characters plus ".pdf", 120 in total.
            String endung = (punkt > 0 && name.length() - punkt <= 10)
                    ? name.substring(punkt) : "";
            name = name.substring(0, 120 - endung.length()) + endung;
        }
        return name.isEmpty() ? ersatz : name;
    }
}
