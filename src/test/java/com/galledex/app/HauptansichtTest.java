/*
 * Drives Hauptansicht under Robolectric the way Android starts it, from the launcher, a shortcut
 * or a link. Each test then fires WebViewClient callbacks, bridge calls, network callbacks or hint
 * clicks and checks what reaches the WebView, the started intents or the hint bar. Work that other
 * threads post back is run with leeren, and the tests that load over the network poll with short
 * sleeps. Local Testserver instances stand in for the site, and a PrintManager shadow records
 * print jobs.
 */
package com.galledex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.xmlpull.v1.XmlPullParser;

/** Die Auftraege der App, von der Hauptansicht aus, wie Android sie startet. */
@RunWith(RobolectricTestRunner.class)
public class HauptansichtTest {

    /**
     * Namespace needed to read android: attributes from the shortcut XML in j12.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private ActivityController<Hauptansicht> steuerung;
    private Hauptansicht ansicht;
    private WebView inhalt;

    private void starten(Intent absicht) {
        // setup runs create, start and resume, so onCreate's initial loadUrl and onStart's sync
        // and network watcher are already in place.
        steuerung = Robolectric.buildActivity(Hauptansicht.class, absicht).setup();
        ansicht = steuerung.get();
        inhalt = ansicht.findViewById(R.id.inhalt);
    }

    private void vomLauncher() {
        starten(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private WebViewClient client() {
        // The client installed in onCreate; the tests call its callbacks directly to simulate
        // WebView events.
        return shadowOf(inhalt).getWebViewClient();
    }

    /** Eine Seite beginnt zu laden; gibt die Bruecke zurueck, die sie sieht. */
    private Bruecke seite(String adresse) {
        // Firing onPageStarted makes the activity recompute vertraut for this address; the same
        // registered Bruecke object is returned.
        client().onPageStarted(inhalt, adresse, null);
        return (Bruecke) shadowOf(inhalt).getJavascriptInterface(Bruecke.NAME);
    }

    static WebResourceRequest anfrage(final String adresse, final String methode,
            final Map<String, String> kopf) {
        // Stub request that always counts as main frame with a gesture; the headers are returned
        // as given, which may be null (j10).
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(adresse); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return methode; }
            @Override public Map<String, String> getRequestHeaders() { return kopf; }
        };
    }

    private boolean navigieren(String adresse) {
        return client().shouldOverrideUrlLoading(inhalt,
                anfrage(adresse, "GET", Collections.<String, String>emptyMap()));
    }

    /** Text des sichtbaren Hinweises, sonst null. */
    private String hinweis() {
        if (ansicht.findViewById(R.id.hinweis).getVisibility() != View.VISIBLE) return null;
        return ((TextView) ansicht.findViewById(R.id.hinweis_text)).getText().toString();
    }

    private void aktion() {
        ansicht.findViewById(R.id.hinweis_aktion).performClick();
    }

    private static void leeren() {
        // Runs queued main-looper tasks, which is needed after runOnUiThread calls made from other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent warteAufStart() throws InterruptedException {
        // Polls up to 500 × 20 ms, about ten seconds, draining the looper each round, because the
        // download thread posts its result back.
        for (int i = 0; i < 500; i++) {
            leeren();
            Intent gestartet = shadowOf(ansicht).getNextStartedActivity();
            if (gestartet != null) return gestartet;
            Thread.sleep(20);
        }
        throw new AssertionError("keine Activity gestartet");
    }

    private byte[] lesen(Uri adresse) throws Exception {
        try (InputStream ein = ansicht.getContentResolver().openInputStream(adresse)) {
            return ein.readAllBytes();
        }
    }

    static String sha256(byte[] daten) throws Exception {
        // Uses Aktualisierung.hex so the expected checksum has the same format laden compares
        // against.
        return Aktualisierung.hex(MessageDigest.getInstance("SHA-256").digest(daten));
    }

    @Test public void j1OeffnetVomLauncherDieStartadresse() {
        vomLauncher();
        String geladen = shadowOf(inhalt).getLastLoadedUrl();
        System.out.println("Hauptansicht laedt " + geladen);
        assertEquals(Konfig.START_ADRESSE, geladen);
        WebSettings einstellungen = inhalt.getSettings();
        assertTrue(einstellungen.getJavaScriptEnabled());
        assertTrue(einstellungen.getDomStorageEnabled());
        assertTrue(einstellungen.getUserAgentString().endsWith(" GalledexApp/2.1.0"));
        assertEquals(Konfig.FARBE_GRUND, shadowOf(inhalt).getBackgroundColor());
        View startbild = ansicht.findViewById(R.id.startbild);
        assertEquals(Konfig.FARBE_STARTBILD, ((ColorDrawable) startbild.getBackground()).getColor());
        assertEquals(View.VISIBLE, startbild.getVisibility());
        // The splash view hides only when a page finishes.
        client().onPageFinished(inhalt, geladen);
        assertEquals(View.GONE, startbild.getVisibility());
    }

    @Test public void j2LeitetNavigationenNachIhrerArt() {
        vomLauncher();
        // An own https address returns false, so the WebView loads it itself.
        assertFalse(navigieren(Konfig.URSPRUNG + "/kurse"));
        // http on the own host is intercepted and reloaded as the secure form.
        assertTrue(navigieren("http://www.lernzentrum.example/kurse"));
        assertEquals(Konfig.URSPRUNG + "/kurse", shadowOf(inhalt).getLastLoadedUrl());

        assertTrue(navigieren("mailto:info@lernzentrum.example"));
        Intent extern = shadowOf(ansicht).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, extern.getAction());
        assertEquals("mailto:info@lernzentrum.example", extern.getDataString());

        // A data address is not loaded; instead the save script runs with the quoted address as
        // its argument.
        assertTrue(navigieren("data:text/plain;base64,SGFsbG8="));
        String skript = shadowOf(inhalt).getLastEvaluatedJavascript();
        assertTrue(skript.contains(Bruecke.NAME + ";") && skript.contains("dateiBeginnen"));
        assertTrue(skript.endsWith("(" + JSONObject.quote("data:text/plain;base64,SGFsbG8=") + ")"));

        // A file address starts nothing and leaves the last loaded URL unchanged.
        assertTrue(navigieren("file:///data/data/com.galledex.app/geheim"));
        assertNull(shadowOf(ansicht).getNextStartedActivity());
        assertEquals(Konfig.URSPRUNG + "/kurse", shadowOf(inhalt).getLastLoadedUrl());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents no app
        // handles, so the geo address leads to the keine_app hint.
        shadowOf(ansicht.getApplication()).checkActivities(true);
        assertTrue(navigieren("geo:0,0"));
        assertEquals(ansicht.getString(R.string.keine_app), hinweis());
    }

    @Test public void j3VertrautNurAufEigenenSeiten() {
        vomLauncher();
        assertTrue(seite(Konfig.URSPRUNG + "/kurse").vertraut);
        assertFalse(seite("https://fremd.example/").vertraut);
        assertFalse(seite("http://www.lernzentrum.example/").vertraut);
    }

    @Test public void j4SprichtUndMeldetDerSeite() {
        // Makes a German voice available so the text-to-speech setup can report voices.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        vomLauncher();
        Bruecke bruecke = seite(Konfig.START_ADRESSE);
        // Asking for voices creates the engine; the successful onInit below then makes the
        // activity pass the voice list to the page as a JSON array.
        bruecke.stimmen();
        leeren();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        leeren();
        assertTrue(shadowOf(inhalt).getLastEvaluatedJavascript()
                .startsWith("window.galledexStimmenGeladen&&window.galledexStimmenGeladen(\"["));
        bruecke.sprechen("Guten Tag", "de-DE", "", 1f, 1f, "a1");
        leeren();
        assertEquals("Guten Tag", shadowOf(tts).getLastSpokenText());
        // The finished utterance reaches the page as an "end" event with an empty reason.
        assertEquals("window.galledexSprachEreignis&&window.galledexSprachEreignis("
                + "\"a1\",\"end\",\"\")", shadowOf(inhalt).getLastEvaluatedJavascript());
        // Destroying the activity shuts the engine down.
        steuerung.pause().stop().destroy();
        leeren();
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test public void j5SpeichertDateiDerSeiteUndOeffnetSie() throws Exception {
        vomLauncher();
        Bruecke bruecke = seite(Konfig.START_ADRESSE);
        // Two base64 parts form "Hallo"; finishing shows the saved hint, and its action opens the
        // file through the provider.
        String sitzung = bruecke.dateiBeginnen("Bericht.pdf", "application/pdf");
        assertTrue(bruecke.dateiTeil(sitzung, "SGFs"));
        assertTrue(bruecke.dateiTeil(sitzung, "bG8="));
        bruecke.dateiAbschliessen(sitzung);
        assertEquals("Bericht.pdf gespeichert", hinweis());
        aktion();
        Intent oeffnen = shadowOf(ansicht).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, oeffnen.getAction());
        assertEquals("application/pdf", oeffnen.getType());
        assertTrue((oeffnen.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The opened URI reads back through the ContentResolver with the written content.
        assertEquals("Hallo", new String(lesen(oeffnen.getData()), UTF_8));
    }

    /** Haelt fest, was an den Druckdienst geht. */
    @Implements(PrintManager.class)
    public static class Druckdienst {
        /**
         * Static list, shared by every test run in this JVM, hence the clear at the start of j6.
         */
        static final List<String> AUFTRAEGE = new ArrayList<>();

        @Implementation protected PrintJob print(String titel, PrintDocumentAdapter adapter,
                PrintAttributes attribute) {
            AUFTRAEGE.add(titel);
            return null;
        }
    }

    @Test @Config(shadows = Druckdienst.class)
    public void j6DrucktDasDokumentDerSeite() {
        Druckdienst.AUFTRAEGE.clear();
        vomLauncher();
        // The HTML is loaded into the separate print view, and nothing is printed until its load
        // finishes.
        seite(Konfig.START_ADRESSE).drucken("<h1>Zeugnis</h1>");
        WebView druck = ansicht.druckAnsicht;
        assertEquals("<h1>Zeugnis</h1>", shadowOf(druck).getLastLoadDataWithBaseURL().data);
        assertTrue(Druckdienst.AUFTRAEGE.isEmpty());
        shadowOf(druck).getWebViewClient().onPageFinished(druck, Konfig.START_ADRESSE);
        // The job title is the app name string.
        assertEquals(Arrays.asList("Galledex"), Druckdienst.AUFTRAEGE);
    }

    @Test public void j7BeantwortetPaketdateienAusDemSpeicher() throws Exception {
        vomLauncher();
        // The store file for "chunks/haupt.js" answers the request for
        // /_next/static/chunks/haupt.js, with a JavaScript MIME type.
        File datei = Paketspeicher.fuer(ansicht).paketDatei("chunks/haupt.js");
        datei.getParentFile().mkdirs();
        Files.write(datei.toPath(), "var a;".getBytes(UTF_8));
        WebResourceResponse antwort = client().shouldInterceptRequest(inhalt, anfrage(
                Konfig.URSPRUNG + "/_next/static/chunks/haupt.js", "GET",
                Collections.<String, String>emptyMap()));
        assertEquals("text/javascript", antwort.getMimeType());
        try (InputStream ein = antwort.getData()) {
            assertEquals("var a;", new String(ein.readAllBytes(), UTF_8));
        }
    }

    @Test public void j8AbgleichLaedtFehlendesVorUndMeldetNeueVersion() throws Exception {
        try (Testserver server = new Testserver()) {
            server.setze("/_next/static/chunks/kern.js", 200, "12345".getBytes(UTF_8));
            // The list names one missing file and announces app version 2.2.0 with version code 4.
            server.setze("/liste.json", 200, ("{\"format\":1,\"build\":\"b2\",\"dateien\":"
                    + "[[\"chunks/kern.js\",5,1]],\"app\":{\"version\":\"2.2.0\",\"versionCode\":4,"
                    + "\"url\":\"" + server.ursprung() + "/app.apk\"}}").getBytes(UTF_8));
            vomLauncher();
            ConnectivityManager netz = ansicht.getSystemService(ConnectivityManager.class);
            NetworkCapabilities faehig = ShadowNetworkCapabilities.newInstance();
            // Gives the active network the internet capability before the sync runs.
            shadowOf(faehig).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(netz).setNetworkCapabilities(netz.getActiveNetwork(), faehig);
            Paketspeicher speicher = new Paketspeicher(
                    Files.createTempDirectory("speicher").toFile(), server.ursprung());

            // Calls abgleichen directly on the test thread with a test store and list, instead of
            // the background start.
            ansicht.abgleich(speicher, server.ursprung() + "/liste.json").abgleichen();

            assertTrue(speicher.paketDatei("chunks/kern.js").isFile());
            assertTrue(server.letzteAnfrage.getFirst("User-Agent").endsWith("GalledexApp/2.1.0"));
            // The test thread is the main looper thread, so runOnUiThread in neueAppVersion runs
            // inline and no leeren is needed here.
            assertEquals(ansicht.getString(R.string.neue_version, "2.2.0"), hinweis());
        }
    }

    /** Meldet der Abgleich (von seinem Faden) eine Version, laedt die Aktion sie. */
    private void neueVersion(final String adresse, final byte[] paket, final String sha256)
            throws Exception {
        // A separate thread makes runOnUiThread post instead of running inline, as it does in the
        // app; join and leeren then deliver the hint before its action is clicked.
        Thread abgleich = new Thread(new Runnable() {
            @Override public void run() {
                ansicht.neueAppVersion("2.2.0", 4, adresse, paket.length, sha256);
            }
        });
        abgleich.start();
        abgleich.join();
        leeren();
        aktion();
        assertEquals(ansicht.getString(R.string.update_laedt), hinweis());
    }

    @Test public void j9LaedtGepruefteAktualisierungUndUebergibtSie() throws Exception {
        byte[] paket = "neues Paket".getBytes(UTF_8);
        try (Testserver server = new Testserver()) {
            server.setze("/app.apk", 200, paket);
            vomLauncher();
            // A checksum of different bytes must lead to update_fehler.
            neueVersion(server.ursprung() + "/app.apk", paket, sha256("anderes".getBytes(UTF_8)));
            // Polls up to 500 times while the loading hint is still shown, draining the looper
            // each round.
            for (int i = 0; i < 500 && hinweis().equals(ansicht.getString(R.string.update_laedt)); i++) {
                Thread.sleep(20);
                leeren();
            }
            assertEquals(ansicht.getString(R.string.update_fehler), hinweis());

            neueVersion(server.ursprung() + "/app.apk", paket, sha256(paket));
            Intent installer = warteAufStart();
            assertEquals(Aktualisierung.APK_TYP, installer.getType());
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // The package is saved as galledex-4.apk, named after version code 4, and is served
            // through the provider with its content unchanged.
            assertEquals("galledex-4.apk", installer.getData().getLastPathSegment());
            assertTrue(Arrays.equals(paket, lesen(installer.getData())));
        }
    }

    @Test public void j10ZeigtOfflineUndLaedtBeiRueckkehrNeu() {
        vomLauncher();
        View offline = ansicht.findViewById(R.id.offline);
        client().onPageStarted(inhalt, Konfig.START_ADRESSE, null);
        // The stub request counts as main frame, so this error alone turns on the offline panel;
        // the error object itself is null.
        client().onReceivedError(inhalt, anfrage(Konfig.START_ADRESSE, "GET", null), null);
        // Finishing the failed page must not hide the panel.
        client().onPageFinished(inhalt, Konfig.START_ADRESSE);
        assertEquals(View.VISIBLE, offline.getVisibility());
        ansicht.findViewById(R.id.offline_knopf).performClick();
        assertEquals(1, shadowOf(inhalt).getReloadInvocations());

        ConnectivityManager netz = ansicht.getSystemService(ConnectivityManager.class);
        // Simulates the network returning: the watcher reloads because the offline panel is still
        // visible, bringing the count to 2.
        for (ConnectivityManager.NetworkCallback r : shadowOf(netz).getNetworkCallbacks()) {
            r.onAvailable(netz.getActiveNetwork());
        }
        leeren();
        assertEquals(2, shadowOf(inhalt).getReloadInvocations());
        // A clean start and finish hide the panel again.
        client().onPageStarted(inhalt, Konfig.START_ADRESSE, null);
        client().onPageFinished(inhalt, Konfig.START_ADRESSE);
        assertEquals(View.GONE, offline.getVisibility());

        // Stopping the activity unregisters the network callback.
        steuerung.pause().stop();
        assertTrue(shadowOf(netz).getNetworkCallbacks().isEmpty());
    }

    @Test public void j11DateiProviderGibtDateienFrei() throws Exception {
        vomLauncher();
        File datei = new File(DateiProvider.ordner(ansicht), "bild.png");
        Files.write(datei.toPath(), "PNG".getBytes(UTF_8));
        Uri adresse = DateiProvider.adresse(ansicht, datei);
        // The file's content URI has the provider authority and the bare file name.
        assertEquals("content://com.galledex.app.dateien/bild.png", adresse.toString());
        ProviderInfo info = ansicht.getPackageManager()
                .resolveContentProvider(DateiProvider.autoritaet(ansicht), 0);
        // The provider is not exported and relies on per-URI grants, the flag oeffnen adds.
        assertFalse(info.exported);
        assertTrue(info.grantUriPermissions);

        assertEquals("PNG", new String(lesen(adresse), UTF_8));
        // A delete through the provider returns 1 and removes the file.
        assertEquals(1, ansicht.getContentResolver().delete(adresse, null, null));
        assertFalse(datei.exists());
    }

    @Test public void j12KurzbefehleUndAppLinksFuehrenZurHauptansicht() throws Exception {
        Context kontext = RuntimeEnvironment.getApplication();
        List<String> ziele = new ArrayList<>();
        XmlResourceParser xml = kontext.getResources().getXml(R.xml.kurzbefehle);
        // Collects the data target of every intent element and checks that each one targets
        // Hauptansicht.
        for (int t; (t = xml.next()) != XmlPullParser.END_DOCUMENT; ) {
            if (t != XmlPullParser.START_TAG || !xml.getName().equals("intent")) continue;
            assertEquals(Hauptansicht.class.getName(), xml.getAttributeValue(ANDROID, "targetClass"));
            ziele.add(xml.getAttributeValue(ANDROID, "data"));
        }
        assertEquals(Arrays.asList(Konfig.URSPRUNG + "/kalender", Konfig.URSPRUNG + "/postfach"),
                ziele);
        // Starting from the second shortcut loads that address directly.
        starten(new Intent(Intent.ACTION_VIEW, Uri.parse(ziele.get(1)))
                .setClassName(kontext, Hauptansicht.class.getName()));
        assertEquals(ziele.get(1), shadowOf(inhalt).getLastLoadedUrl());

        PackageManager pakete = kontext.getPackageManager();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Konfig.URSPRUNG + "/kurs/7"));
        // An own https link resolves to Hauptansicht, and the manifest points its asset_statements
        // meta-data at the matching string resource.
        assertEquals(Hauptansicht.class.getName(), pakete.resolveActivity(link, 0).activityInfo.name);
        assertEquals(R.string.asset_statements, pakete.getApplicationInfo(kontext.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getInt("asset_statements"));
    }
}
