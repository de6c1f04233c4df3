package com.galledex.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

/**
 * Wie es um das Netz steht, damit der Paketabgleich weiß, ob und was er laden darf.
 * Bei Fehlern der Systemdienste gilt das Netz als nicht verbunden bzw. als gebremst.
 */
final class Netzlage implements PaketAbgleich.Netz {

    private final ConnectivityManager verbindungen;

    Netzlage(Context context) {
        verbindungen = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Connected only when the active network reports internet capability. No manager, no active
     * network or a system error all count as offline.
     */
    @Override public boolean verbunden() {
        if (verbindungen == null) return false;
        try {
            Network netz = verbindungen.getActiveNetwork();
            NetworkCapabilities caps = netz == null ? null
                    : verbindungen.getNetworkCapabilities(netz);
            return caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException e) { return false; }
    }

    @Override public boolean gebremst() {
        try {
            // Without a manager the network counts as metered, so the sync then loads no non-core
            // files.
            return verbindungen == null || verbindungen.isActiveNetworkMetered();
        } catch (RuntimeException e) { return true; } // im Zweifel lieber nicht saugen
    }

    @Override public boolean sparmodus() {
        // The restrict-background status needs API 24. Below that, or without a manager, data
        // saver counts as off.
        if (verbindungen == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
        try {
            return verbindungen.getRestrictBackgroundStatus()
                    == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        } catch (RuntimeException e) { return false; }
    }

    /**
     * Weckt, sobald ein Standardnetz verfügbar wird. Gibt den Rückruf zum späteren
     * Abmelden mit {@link #beenden(Object)} zurück, oder {@code null}, wenn das
     * Anmelden nicht ging.
     */
    Object beobachten(final Runnable wiederDa) {
        if (verbindungen == null) return null;
        ConnectivityManager.NetworkCallback rueckruf = new ConnectivityManager.NetworkCallback() {
            // Fires on every default network that becomes available, so wiederDa may run more than
            // once per registration.
            @Override public void onAvailable(Network n) { wiederDa.run(); }
        };
        try {
            verbindungen.registerDefaultNetworkCallback(rueckruf);
            return rueckruf;
        } catch (RuntimeException e) { return null; }
    }

    void beenden(Object rueckruf) {
        if (verbindungen == null || rueckruf == null) return;
        try {
            // The cast only succeeds for values returned by beobachten.
            verbindungen.unregisterNetworkCallback(
                    (ConnectivityManager.NetworkCallback) rueckruf);
        } catch (RuntimeException e) { /* schon fort — egal */ }
    }
}
