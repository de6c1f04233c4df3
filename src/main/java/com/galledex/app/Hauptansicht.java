/*
 * Hosts one WebView for the app's own site and connects it to the native helpers. onCreate sets up
 * the view, clears leftovers in the shared file folder, creates Sprachausgabe, Dateiablage,
 * Paketspeicher and Netzlage, and registers Bruecke under Bruecke.NAME before it loads the start
 * address from the intent. The WebViewClient sends every navigation through umleiten, answers
 * resource requests from the package store, and recomputes Bruecke.vertraut at each page start.
 * Callbacks from the bridge, download and sync threads are moved to the UI thread and appear in
 * the bottom hinweis bar, whose button opens a file or starts an update download. Between onStart
 * and onStop the activity runs a package sync and watches the network.
 */
package com.galledex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

/** Die Hauptansicht: zeigt die eigene Website und verbindet sie mit Bruecke,
 *  Sprachausgabe, Dateiablage, Paketspeicher, Paketabgleich und Aktualisierung. */
public final class Hauptansicht extends Activity implements Bruecke.Wirt,
        Sprachausgabe.Hoerer, Dateiablage.Fertig, PaketAbgleich.Meldung {

    /** Mindestabstand zwischen zwei Paketabgleichen. */
    private static final long ABGLEICH_ABSTAND_MS = 15L * 60 * 1000;

    /** Liest eine blob:- oder data:-Adresse in der Seite und reicht den Inhalt
     *  ueber die Bruecke an die Dateiablage weiter. */
    private static final String SICHERN_SKRIPT = "(function(a){var B=" + Bruecke.NAME + ";"
            + "fetch(a).then(function(r){return r.blob()}).then(function(b){"
            + "var s=B.dateiBeginnen('',b.type);if(!s)return;var l=new FileReader();"
            + "l.onload=function(){var d=l.result;B.dateiTeil(s,d.substring(d.indexOf(',')+1));"
            + "B.dateiAbschliessen(s)};l.onerror=function(){B.dateiAbbrechen(s)};"
            + "l.readAsDataURL(b)})})(%s)";

    private WebView inhalt;
    private View startbild;
    private View offline;
    private View hinweis;
    private TextView hinweisText;
    private Button hinweisAktion;
    private ProgressBar fortschritt;

    private Bruecke bruecke;
    private Sprachausgabe sprachausgabe;
    private Dateiablage dateiablage;
    private Paketspeicher speicher;
    private Netzlage netzlage;
    /**
     * Token from netzlage.beobachten in onStart; onStop passes it back to beenden and clears it,
     * so each start/stop pair adds and removes one watcher.
     */
    private Object netzRueckruf;
    /**
     * User agent with the app marker; it is reused for the package store, sync and update
     * downloads, so those requests carry the same identity as the page.
     */
    private String agent;
    /** Wahr, wenn der Hauptrahmen der laufenden Seite nicht geladen werden konnte. */
    private boolean ladeFehler;
    /** Die WebView des laufenden Druckauftrags; muss bis zum Drucken leben. */
    WebView druckAnsicht;

    @Override protected void onCreate(Bundle gespeichert) {
        super.onCreate(gespeichert);
        // Must come before the findViewById calls, which otherwise return null.
        setContentView(R.layout.start);
        inhalt = findViewById(R.id.inhalt);
        startbild = findViewById(R.id.startbild);
        offline = findViewById(R.id.offline);
        hinweis = findViewById(R.id.hinweis);
        hinweisText = findViewById(R.id.hinweis_text);
        hinweisAktion = findViewById(R.id.hinweis_aktion);
        fortschritt = findViewById(R.id.fortschritt);

        startbild.setBackgroundColor(Konfig.FARBE_STARTBILD);
        inhalt.setBackgroundColor(Konfig.FARBE_GRUND);
        WebSettings einstellungen = inhalt.getSettings();
        einstellungen.setJavaScriptEnabled(true);
        einstellungen.setDomStorageEnabled(true);
        // Appends the app marker; the tests show that a string already ending in it comes back
        // unchanged, so the marker never appears twice.
        agent = Adressen.mitAppKennung(einstellungen.getUserAgentString());
        einstellungen.setUserAgentString(agent);

        // Downloads from Dateiablage and update packages from Aktualisierung share this folder,
        // which is why all three cleanups below work on it.
        File ablage = DateiProvider.ordner(this);
        sprachausgabe = new Sprachausgabe(this, this);
        dateiablage = new Dateiablage(ablage, this);
        // Reste frueherer Laeufe wegraeumen.
        Aktualisierung.aufraeumen(ablage, Konfig.VERSION_CODE);
        DateiProvider.aufraeumen(this);
        dateiablage.aufraeumen();

        speicher = Paketspeicher.fuer(this);
        speicher.setzeUserAgent(agent);
        netzlage = new Netzlage(this);

        // Registered before the first loadUrl so the first page can see it; it does nothing until
        // onPageStarted marks a page as trusted.
        bruecke = new Bruecke(this);
        inhalt.addJavascriptInterface(bruecke, Bruecke.NAME);
        inhalt.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView ansicht,
                    WebResourceRequest anfrage) {
                // true means umleiten handled the address itself and the WebView must not load it.
                return umleiten(anfrage.getUrl());
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView ansicht,
                    WebResourceRequest anfrage) {
                // Called on a WebView worker thread, not the UI thread. As with any WebViewClient,
                // a null answer lets the WebView load from the network.
                return speicher.abfangen(anfrage);
            }

            @Override public void onPageStarted(WebView ansicht, String adresse, Bitmap symbol) {
                // Reset for each new page, so an earlier failure does not keep the offline panel
                // visible.
                ladeFehler = false;
                // Trust is decided again for each page; plain http on the own host is not trusted
                // (see j3).
                bruecke.vertraut = Adressen.istEigene(Uri.parse(adresse));
            }

            @Override public void onReceivedError(WebView ansicht, WebResourceRequest anfrage,
                    WebResourceError fehler) {
                // Failed subresources are ignored; only a failed main frame shows the offline
                // panel.
                if (!anfrage.isForMainFrame()) return;
                ladeFehler = true;
                offline.setVisibility(View.VISIBLE);
            }

            @Override public void onPageFinished(WebView ansicht, String adresse) {
                // onPageFinished also fires after a failed load, so the flag decides whether the
                // offline panel stays.
                startbild.setVisibility(View.GONE);
                if (!ladeFehler) offline.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.offline_knopf).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View knopf) { inhalt.reload(); }
        });
        // Ein Tipp auf den Hinweis blendet ihn aus.
        hinweis.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View ansicht) { hinweis.setVisibility(View.GONE); }
        });

        // zielAdresse falls back to Konfig.START_ADRESSE for a null intent or for addresses that
        // are not the app's own, as the tests show.
        inhalt.loadUrl(Adressen.zielAdresse(getIntent()));
    }

    @Override protected void onStart() {
        super.onStart();
        // Syncs at once on every start; the watcher below syncs again whenever the network
        // returns.
        abgleichStarten();
        netzRueckruf = netzlage.beobachten(new Runnable() {
            @Override public void run() {
                // The watcher may call back off the UI thread, hence the runOnUiThread around the
                // view check. A reload happens only while the offline panel is visible.
                abgleichStarten();
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (offline.getVisibility() == View.VISIBLE) inhalt.reload();
                    }
                });
            }
        });
    }

    @Override protected void onStop() {
        // Unregisters before super.onStop; j10 checks that no network callback remains afterwards.
        netzlage.beenden(netzRueckruf);
        netzRueckruf = null;
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Shuts down text-to-speech; j4 checks that the engine reports shutdown after destroy.
        sprachausgabe.beenden();
        super.onDestroy();
    }

    private void abgleichStarten() {
        PaketAbgleich.starten(abgleich(speicher, Konfig.PAKET_LISTE), ABGLEICH_ABSTAND_MS);
    }

    /** Der Paketabgleich, wie die Ansicht ihn startet. */
    PaketAbgleich abgleich(Paketspeicher ablage, String listenAdresse) {
        // Package-private so tests can pass their own store and list address; this activity
        // receives neueAppVersion as the Meldung.
        return new PaketAbgleich(ablage, getCacheDir(), listenAdresse, agent, netzlage, this,
                Konfig.VERSION_CODE);
    }

    /** Fuehrt eine Navigation der Seite aus; false laesst die WebView selbst laden. */
    private boolean umleiten(Uri adresse) {
        // Traced through the tests: own https addresses give LADEN and the WebView loads them;
        // http on the own host gives SICHER_LADEN and loads the secure form. Other hosts, mailto
        // and tel give EXTERN; blob and data give SICHERN; file addresses and null give SPERREN,
        // which falls to default and returns true so nothing opens.
        switch (Adressen.entscheiden(adresse)) {
            case Adressen.LADEN:
                return false;
            case Adressen.SICHER_LADEN:
                inhalt.loadUrl(Adressen.sicher(adresse).toString());
                break;
            case Adressen.EXTERN:
                starten(new Intent(Intent.ACTION_VIEW, adresse));
                break;
            case Adressen.SICHERN:
                inhalt.evaluateJavascript(
                        String.format(SICHERN_SKRIPT, JSONObject.quote(adresse.toString())), null);
                break;
            default:
                // Gesperrt: nichts oeffnen.
        }
        return true;
    }

    /** Startet eine andere App; kann keine es, gibt es einen Hinweis. */
    private void starten(Intent absicht) {
        try {
            startActivity(absicht);
        } catch (ActivityNotFoundException keine) {
            // No app handles the intent: a hint with no action button is shown instead of a crash.
            hinweis(getString(R.string.keine_app), null, null);
        }
    }

    /** Oeffnet eine Datei des DateiProviders in einer anderen App, nur lesend. */
    private void oeffnen(File datei, String typ) {
        // The grant flag lets the target app read this one content URI, even though the provider
        // is not exported (j11).
        starten(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(DateiProvider.adresse(this, datei), typ)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /** Zeigt den Hinweis unten, mit Aktion, wenn eine angegeben ist. */
    private void hinweis(String text, String aktion, final Runnable tu) {
        hinweisText.setText(text);
        // A null aktion hides the button. The listener is still set, but it can only be clicked
        // while the button is visible.
        hinweisAktion.setText(aktion);
        hinweisAktion.setVisibility(aktion == null ? View.GONE : View.VISIBLE);
        hinweisAktion.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View knopf) {
                hinweis.setVisibility(View.GONE);
                tu.run();
            }
        });
        // Hides the progress bar, so any new hint ends a progress display; installieren therefore
        // shows the bar again after calling hinweis.
        fortschritt.setVisibility(View.GONE);
        hinweis.setVisibility(View.VISIBLE);
    }

    /** Ruft eine Funktion der Seite auf, sofern sie sie anbietet. */
    private void seiteRufen(String funktion, String... werte) {
        // Example: seiteRufen("f", "a", "b") builds window.f&&window.f("a","b"); if the page
        // defines no f, the && stops the call.
        StringBuilder skript = new StringBuilder("window.").append(funktion)
                .append("&&window.").append(funktion).append('(');
        for (int i = 0; i < werte.length; i++) {
            if (i > 0) skript.append(',');
            skript.append(JSONObject.quote(werte[i]));
        }
        inhalt.evaluateJavascript(skript.append(')').toString(), null);
    }

    // --- Bruecke.Wirt ------------------------------------------------------

    @Override public Sprachausgabe sprachausgabe() {
        return sprachausgabe;
    }

    @Override public Dateiablage dateiablage() {
        return dateiablage;
    }

    /** Druckt ein HTML-Dokument der Seite; kommt vom Faden der Bruecke. */
    @Override public void drucken(final String daten) {
        // The print WebView must be created on the UI thread. It is kept in druckAnsicht so it
        // stays alive until loading ends, and printing starts only in onPageFinished (j6 checks
        // that nothing prints earlier).
        runOnUiThread(new Runnable() {
            @Override public void run() {
                druckAnsicht = new WebView(Hauptansicht.this);
                druckAnsicht.setWebViewClient(new WebViewClient() {
                    @Override public void onPageFinished(WebView ansicht, String adresse) {
                        String titel = getString(R.string.app_name);
                        ((PrintManager) getSystemService(Context.PRINT_SERVICE)).print(titel,
                                ansicht.createPrintDocumentAdapter(titel), null);
                    }
                });
                // Using START_ADRESSE as the base URL lets relative links in the document resolve
                // against the site.
                druckAnsicht.loadDataWithBaseURL(Konfig.START_ADRESSE, daten, "text/html",
                        "UTF-8", null);
            }
        });
    }

    // --- Sprachausgabe.Hoerer (Hauptfaden) ---------------------------------

    @Override public void sprachEreignis(String anfrage, String art, String grund) {
        // j4 shows the result:
        // window.galledexSprachEreignis&&window.galledexSprachEreignis("a1","end","").
        seiteRufen("galledexSprachEreignis", anfrage, art, grund);
    }

    @Override public void stimmenGeladen(String stimmenJson) {
        seiteRufen("galledexStimmenGeladen", stimmenJson);
    }

    // --- Dateiablage.Fertig (Faden der Bruecke) ----------------------------

    @Override public void dateiFertig(final File pfad, final String name, final String typ) {
        // Comes from the bridge thread, so the hint is built on the UI thread.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                hinweis(getString(R.string.download_gespeichert, name),
                        getString(R.string.oeffnen), new Runnable() {
                            @Override public void run() {
                                // An empty type is passed as null, so the intent carries no empty
                                // MIME type.
                                oeffnen(pfad, typ.isEmpty() ? null : typ);
                            }
                        });
            }
        });
    }

    // --- PaketAbgleich.Meldung (Faden des Abgleichs) -----------------------

    @Override public void neueAppVersion(final String version, final int versionCode,
            final String adresse, final long bytes, final String sha256) {
        // Comes from the sync thread; the download starts only when the hint's button is tapped.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                hinweis(getString(R.string.neue_version, version),
                        getString(R.string.installieren), new Runnable() {
                            @Override public void run() {
                                installieren(adresse, bytes, sha256, versionCode);
                            }
                        });
            }
        });
    }

    /** Laedt das Paket im Hintergrund und uebergibt es geprueft dem Installer. */
    private void installieren(final String adresse, final long bytes, final String sha256,
            int versionCode) {
        // The tests show ablage(folder, 4) yields galledex-4.apk in the provider folder, where the
        // startup cleanup later judges it by version code.
        final File ziel = Aktualisierung.ablage(DateiProvider.ordner(this), versionCode);
        // hinweis hides the progress bar, so the bar is reset and shown only after this call.
        hinweis(getString(R.string.update_laedt), null, null);
        fortschritt.setProgress(0);
        fortschritt.setVisibility(View.VISIBLE);
        // Network and hashing run off the UI thread; only the result is posted back.
        new Thread(new Runnable() {
            @Override public void run() {
                // ProgressBar.setProgress darf von jedem Faden aus gerufen werden.
                final boolean geladen = Aktualisierung.laden(adresse, bytes, sha256, ziel, agent,
                        new Aktualisierung.Stand() {
                            @Override public void prozent(int anteil) {
                                fortschritt.setProgress(anteil);
                            }
                        });
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // laden reports false for a wrong hash, a wrong size or a failed request,
                        // and the tests show it then leaves no file behind.
                        if (!geladen) {
                            hinweis(getString(R.string.update_fehler), null, null);
                            return;
                        }
                        hinweis.setVisibility(View.GONE);
                        // Hands the checked package to whatever app handles APK_TYP, with read
                        // access to it granted.
                        oeffnen(ziel, Aktualisierung.APK_TYP);
                    }
                });
            }
        }, "aktualisierung").start();
    }
}
