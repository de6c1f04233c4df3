package com.galledex.app;

/** Zentrale Konfiguration der App. */
final class Konfig {

    /** Host der eigenen Website. */
    static final String HOST = "www.lernzentrum.example";
    static final String URSPRUNG = "https://" + HOST;

    /** Adresse, die ohne anderes Ziel geoeffnet wird. */
    static final String START_ADRESSE = URSPRUNG + "/";

    /** Hintergrundfarbe der Ansicht, bis die Seite steht (#EDF1EC). */
    static final int FARBE_GRUND = 0xffEDF1EC;
    /** Hintergrundfarbe des Startbilds. */
    static final int FARBE_STARTBILD = 0xffffffff;

    /** Paket-Liste der Aktualisierung. */
    static final String PAKET_LISTE = URSPRUNG + "/downloads/app-paket.json";

    /**
     * Appended to the user agent and returned by the bridge.
     */
    static final String VERSION = "2.1.0";
    static final int VERSION_CODE = 3;

    private Konfig() {}
}
