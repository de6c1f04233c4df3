package com.galledex.app;

import android.webkit.JavascriptInterface;

/** Schnittstelle zwischen dem Webinhalt und der nativen Ebene. Alles ausser
 *  der Version und dem Abbrechen einer Dateisitzung wirkt nur, solange die
 *  angezeigte Adresse als vertraut gilt. */
final class Bruecke {

    /** Name des Objekts im Webinhalt. */
    static final String NAME = "GalledexApp";

    interface Wirt {
        Sprachausgabe sprachausgabe();
        Dateiablage dateiablage();
        void drucken(String daten);
    }

    private final Wirt wirt;

    /** Wahr, solange die eigene Website angezeigt wird; wird von anderen
     *  Faeden gelesen. */
    volatile boolean vertraut;

    Bruecke(Wirt wirt) {
        this.wirt = wirt;
    }

    /** Version der App. */
    @JavascriptInterface
    public String version() {
        return Konfig.VERSION;
    }

    /** Die verfuegbaren Systemstimmen. */
    @JavascriptInterface
    public String stimmen() {
        // Untrusted pages get an empty list rather than null.
        return vertraut ? wirt.sprachausgabe().stimmen() : "";
    }

    @JavascriptInterface
    public void sprechen(String text, String sprache, String stimme,
                         float tempo, float tonhoehe, String kennung) {
        // A null text is ignored. The other arguments are passed on unchecked.
        if (vertraut && text != null) {
            wirt.sprachausgabe().sprechen(kennung, text, sprache, tempo, tonhoehe, stimme);
        }
    }

    @JavascriptInterface
    public void stoppen() {
        if (vertraut) wirt.sprachausgabe().stoppen();
    }

    @JavascriptInterface
    public String dateiBeginnen(String name, String typ) {
        // The empty string stands for "no session", the same as Dateiablage's own failure result.
        return vertraut ? wirt.dateiablage().beginnen(name, typ) : "";
    }

    @JavascriptInterface
    public boolean dateiTeil(String sitzung, String base64) {
        // Short-circuits, so untrusted calls never reach the storage and return false.
        return vertraut && wirt.dateiablage().teil(sitzung, base64);
    }

    @JavascriptInterface
    public void dateiAbschliessen(String sitzung) {
        // Ohne Vertrauen wird die Sitzung verworfen statt gespeichert.
        if (vertraut) {
            wirt.dateiablage().abschliessen(sitzung);
        } else {
            wirt.dateiablage().abbrechen(sitzung);
        }
    }

    /** Bewusst ohne Vertrauenspruefung: Abbrechen raeumt nur auf. */
    @JavascriptInterface
    public void dateiAbbrechen(String sitzung) {
        wirt.dateiablage().abbrechen(sitzung);
    }

    @JavascriptInterface
    public void drucken(String daten) {
        // Null becomes the empty string before reaching the host.
        if (vertraut) wirt.drucken(daten == null ? "" : daten);
    }
}
