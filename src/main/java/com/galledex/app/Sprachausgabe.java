/*
 * Wraps Android's TextToSpeech behind a small state machine (NEU, STARTET, BEREIT, KAPUTT). The
 * engine state is changed only on the main thread. Each public call posts its work to the main
 * handler. Requests that arrive before the engine reports in wait in wartend, and bereit runs them
 * once initialisation ends. sprichJetzt picks a voice or locale, splits the text into chunks and
 * queues each one under the uid "anfrage#i", recording it in stuecke. Fortschritt maps the
 * per-chunk engine callbacks back to one start, end or error per request. The installed voices are
 * also cached as JSON in a static field.
 */
package com.galledex.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vorlesen mit Androids eigener Sprachausgabe (android.speech.tts.TextToSpeech).
 *
 * Der Dienst wird erst bei der ersten Anfrage gestartet; Anfragen, die davor
 * eintreffen, warten, bis er bereit ist. Ereignisse ("start", "end", "error")
 * gehen an den Hoerer, alle Arbeit läuft auf dem Hauptfaden.
 *
 * - stimmen() startet den Dienst bei Bedarf und gibt die zuletzt gemeldeten
 *   Stimmen als JSON zurück; sobald der Dienst bereit ist, kommen sie auch
 *   über stimmenGeladen().
 * - sprechen() spricht einen Text in der gewünschten Stimme bzw. Sprache.
 * - stoppen() verwirft Wartendes und hält die laufende Ausgabe an.
 * - beenden() gibt den Dienst frei.
 */
final class Sprachausgabe {
    /**
     * Both callbacks are invoked from runnables on the main thread: art is "start", "end" or
     * "error", and grund is empty except for errors, such as "synthesis-unavailable",
     * "language-unavailable", "synthesis-failed" or "network".
     */
    interface Hoerer {
        void sprachEreignis(String anfrage, String art, String grund);
        void stimmenGeladen(String stimmenJson);
    }
    private final Context context;
    private final Hoerer hoerer;
    /**
     * wartend, stuecke, tts and zustand are read and written only inside runnables posted here,
     * which is why they need no locking.
     */
    private final Handler haupt = new Handler(Looper.getMainLooper());
    /**
     * Holds the speech tasks deferred until init finishes; bereit drains it, and stoppen and
     * beenden discard it.
     */
    private final List<Runnable> wartend = new ArrayList<>();
    /**
     * Maps a chunk uid to {request id, "erstes" or "", "letztes" or ""}, so that engine callbacks
     * can be translated back into request events.
     */
    private final Map<String, String[]> stuecke = new HashMap<>();
    private TextToSpeech tts;
    /**
     * Moves from NEU to STARTET in vorbereiten, then to BEREIT or KAPUTT in bereit; only beenden
     * returns it to NEU, so KAPUTT persists until then.
     */
    private int zustand = NEU;
    private static final int NEU = 0, STARTET = 1, BEREIT = 2, KAPUTT = 3;
    /**
     * Static and volatile because stimmen() may read it from any thread while bereit writes it on
     * the main thread; it stays empty until an engine first initialises successfully.
     */
    private static volatile String sStimmen = "";

    Sprachausgabe(Context context, Hoerer hoerer) {
        this.context = context.getApplicationContext();
        this.hoerer = hoerer;
    }

    /**
     * Returns at once with whatever list was cached, possibly empty or from an earlier engine, and
     * only schedules initialisation; the fresh list arrives later via stimmenGeladen.
     */
    String stimmen() {
        haupt.post(new Runnable() {
            @Override public void run() { vorbereiten(); }
        });
        return sStimmen;
    }

    /**
     * Safe to call from any thread; a null text is treated as empty, which produces a start and an
     * end event without speaking anything.
     */
    void sprechen(final String anfrage, final String text, final String sprache, final float tempo,
            final float hoehe, final String stimme) {
        haupt.post(new Runnable() {
            @Override public void run() {
                wennBereit(new Runnable() {
                    @Override public void run() {
                        sprichJetzt(anfrage, text == null ? "" : text, sprache,
                                tempo, hoehe, stimme);
                    }
                }, anfrage);
            }
        });
    }

    /**
     * Clearing stuecke makes the melden runnable drop any later engine callbacks for the stopped
     * chunks, so the listener gets no end or error for a stopped request.
     */
    void stoppen() {
        haupt.post(new Runnable() {
            @Override public void run() {
                wartend.clear();
                stuecke.clear();
                if (tts != null && zustand == BEREIT) tts.stop();
            }
        });
    }

    /**
     * Resetting to NEU lets the next request build a fresh engine through vorbereiten.
     */
    void beenden() {
        haupt.post(new Runnable() {
            @Override public void run() {
                wartend.clear();
                if (tts != null) tts.shutdown();
                tts = null;
                zustand = NEU;
            }
        });
    }

    private void vorbereiten() {
        // Runs only from NEU, so repeated stimmen() or queued requests create the engine once.
        if (zustand != NEU) return;
        zustand = STARTET;
        try {
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override public void onInit(final int status) {
                    bereit(status == TextToSpeech.SUCCESS);
                }
            });
        } catch (RuntimeException e) {
            // A failing constructor is treated like a failed onInit: the state becomes KAPUTT and
            // each queued task reports synthesis-unavailable from sprichJetzt.
            bereit(false);
        }
    }

    private void bereit(final boolean ok) {
        // onInit may arrive off the main thread, so the call re-posts itself there before touching
        // shared state.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            haupt.post(new Runnable() {
                @Override public void run() { bereit(ok); }
            });
            return;
        }
        // Ignores reports that arrive when not STARTET, for example after beenden has reset the
        // state to NEU.
        if (zustand != STARTET) return;
        zustand = ok ? BEREIT : KAPUTT;
        if (ok) {
            tts.setOnUtteranceProgressListener(new Fortschritt());
            sStimmen = stimmenAlsJson(tts);
            hoerer.stimmenGeladen(sStimmen);
        }
        // Drained in both outcomes: on success the tasks speak, and on failure each one hits the
        // guard in sprichJetzt and reports an error.
        List<Runnable> kopie = new ArrayList<>(wartend);
        wartend.clear();
        for (Runnable r : kopie) r.run();
    }

    /**
     * Runs the task now if the engine is ready, fails fast if it is KAPUTT, and otherwise queues
     * the task and starts init.
     */
    private void wennBereit(Runnable tu, String anfrage) {
        if (zustand == BEREIT) tu.run();
        else if (zustand == KAPUTT)
            hoerer.sprachEreignis(anfrage, "error", "synthesis-unavailable");
        else {
            wartend.add(tu);
            vorbereiten();
        }
    }

    private void sprichJetzt(final String anfrage, final String text, final String sprache,
            final float tempo, final float hoehe, final String stimme) {
        // Reached when queued tasks are drained after a failed init.
        if (tts == null || zustand != BEREIT) {
            hoerer.sprachEreignis(anfrage, "error", "synthesis-unavailable");
            return;
        }
        // Gewünschte Stimme; fehlt sie oder greift sie nicht, die angefragte
        // Sprache, notfalls ohne Land.
        Voice voice = stimme == null || stimme.isEmpty() ? null : finde(stimme);
        // ERROR when no voice was found forces the locale fallback below.
        int ergebnis = voice != null ? tts.setVoice(voice) : TextToSpeech.ERROR;
        if (voice == null || ergebnis != TextToSpeech.SUCCESS) {
            // For example, "en_US" becomes tag "en-US"; if that is missing, plain "en" is tried
            // next; a null or blank value uses the device default locale.
            Locale ort = sprache == null || sprache.trim().isEmpty()
                    ? Locale.getDefault()
                    : Locale.forLanguageTag(sprache.trim().replace('_', '-'));
            // Any setLanguage result other than missing data or not supported counts as usable.
            boolean ohneSprache = fehlt(tts.setLanguage(ort));
            if (ohneSprache && !ort.getCountry().isEmpty())
                ohneSprache = fehlt(tts.setLanguage(new Locale(ort.getLanguage())));
            if (ohneSprache) {
                hoerer.sprachEreignis(anfrage, "error", "language-unavailable");
                return;
            }
        }
        // Values of zero or below mean default 1; others are clamped, for example tempo 6 becomes
        // 4, 0.05 becomes 0.1, and pitch 3 becomes 2.
        tts.setSpeechRate(tempo > 0 ? Math.max(0.1f, Math.min(tempo, 4)) : 1f);
        tts.setPitch(hoehe > 0 ? Math.max(0.1f, Math.min(hoehe, 2)) : 1f);
        List<String> teile = teilen(text);
        // Text that is empty after trimming yields immediate start and end events, so callers
        // always see the request finish.
        if (teile.isEmpty()) {
            hoerer.sprachEreignis(anfrage, "start", "");
            hoerer.sprachEreignis(anfrage, "end", "");
            return;
        }
        for (int i = 0; i < teile.size(); i++) {
            // For example, request "a7" in three chunks gives uids "a7#0" (erstes), "a7#1" and
            // "a7#2" (letztes); a single chunk carries both marks.
            String uid = anfrage + '#' + i;
            stuecke.put(uid, new String[] { anfrage, i == 0 ? "erstes" : "",
                    i == teile.size() - 1 ? "letztes" : "" });
            // QUEUE_ADD appends after chunks already queued, including those of earlier requests;
            // on the first failure the error is reported and the remaining chunks are not queued.
            if (tts.speak(teile.get(i), TextToSpeech.QUEUE_ADD, new Bundle(), uid)
                    != TextToSpeech.SUCCESS) {
                stuecke.remove(uid);
                hoerer.sprachEreignis(anfrage, "error", "synthesis-failed");
                return;
            }
        }
    }

    private static boolean fehlt(int lang) {
        return lang == TextToSpeech.LANG_MISSING_DATA
                || lang == TextToSpeech.LANG_NOT_SUPPORTED;
    }

    /**
     * Matches the voice name exactly; returns null on no match, a null set or an engine exception.
     */
    private Voice finde(String name) {
        Set<Voice> voices;
        try {
            voices = tts.getVoices();
            if (voices == null) return null;
        } catch (RuntimeException e) {
            return null;
        }
        for (Voice v : voices) if (name.equals(v.getName())) return v;
        return null;
    }

    // Lange Texte in Stücke von höchstens HOECHSTENS Zeichen teilen, bevorzugt
    // an Satzmarken in der hinteren Hälfte, sonst am letzten Leerzeichen.
    private static final int HOECHSTENS = 3500;
    /**
     * For example, 8000 characters with no spaces or punctuation give chunks of 3500, 3500 and
     * 1000. A '.' at position 3000 cuts after it. Punctuation at position 1750 or earlier is
     * ignored in favour of the last space at index 3500 or before. Pieces are trimmed, so none is
     * empty.
     */
    static List<String> teilen(String text) {
        List<String> stuecke = new ArrayList<>();
        String rest = text.trim();
        while (rest.length() > HOECHSTENS) {
            int cut = -1;
            for (int i = HOECHSTENS; i > HOECHSTENS / 2; i--) {
                char c = rest.charAt(i - 1);
                if (c == '.' || c == '!' || c == '?' || c == '\n') {
                    cut = i;
                    break;
                }
            }
            if (cut < 0) cut = rest.lastIndexOf(' ', HOECHSTENS);
            if (cut <= 0) cut = HOECHSTENS;
            stuecke.add(rest.substring(0, cut).trim());
            rest = rest.substring(cut).trim();
        }
        if (!rest.isEmpty()) stuecke.add(rest);
        return stuecke;
    }

    // BCP-47-artige Kennung wie "de-DE"; dreibuchstabige ISO-Codes werden
    // auf die zweibuchstabigen abgebildet.
    static String sprachkennung(Locale o) {
        // For example, Locale("deu", "DEU") gives "de-DE"; three-letter codes absent from the
        // tables stay as they are.
        String sprache = o.getLanguage(), land = o.getCountry();
        // The lookup tables are built once, on first use, under the class lock; codes whose ISO3
        // lookup throws are skipped.
        synchronized (Sprachausgabe.class) {
            if (sIso3Sprachen == null) {
                sIso3Sprachen = new HashMap<>();
                for (String lang : Locale.getISOLanguages()) {
                    try {
                        sIso3Sprachen.put(new Locale(lang).getISO3Language(), lang);
                    } catch (RuntimeException e) { }
                }
                sIso3Laender = new HashMap<>();
                for (String laender : Locale.getISOCountries()) {
                    try {
                        sIso3Laender.put(new Locale("", laender).getISO3Country(), laender);
                    } catch (RuntimeException e) { }
                }
            }
            if (sprache.length() == 3 && sIso3Sprachen.containsKey(sprache))
                sprache = sIso3Sprachen.get(sprache);
            if (land.length() == 3 && sIso3Laender.containsKey(land))
                land = sIso3Laender.get(land);
        }
        return land.isEmpty() ? sprache : sprache + '-' + land.toUpperCase(Locale.ROOT);
    }

    /**
     * Filled lazily by sprachkennung and only accessed under the Sprachausgabe.class lock.
     */
    private static Map<String, String> sIso3Sprachen;
    private static Map<String, String> sIso3Laender;

    // Installierte Stimmen als JSON: Standard zuerst, dann die lokalen,
    // danach nach Sprachkennung und Name sortiert.
    private static String stimmenAlsJson(TextToSpeech tts) {
        Set<Voice> voices;
        Voice vorgabe;
        try {
            voices = tts.getVoices();
            vorgabe = tts.getDefaultVoice();
            if (voices == null) return "[]";
        } catch (RuntimeException e) {
            return "[]";
        }
        // Voices flagged as not installed are dropped from the list.
        List<Voice> lokal = new ArrayList<>();
        for (Voice v : voices) {
            Set<String> merkmale = v.getFeatures();
            if (merkmale != null
                    && merkmale.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))
                continue;
            lokal.add(v);
        }
        // Order: the default voice first, then voices without a network requirement, then by
        // sprachkennung, then by name.
        Collections.sort(lokal, new Comparator<Voice>() {
            @Override public int compare(Voice p, Voice q) {
                if (p.equals(vorgabe) != q.equals(vorgabe))
                    return p.equals(vorgabe) ? -1 : 1;
                if (p.isNetworkConnectionRequired() != q.isNetworkConnectionRequired())
                    return p.isNetworkConnectionRequired() ? 1 : -1;
                int l = sprachkennung(p.getLocale()).compareTo(sprachkennung(q.getLocale()));
                return l != 0 ? l : p.getName().compareTo(q.getName());
            }
        });
        JSONArray liste = new JSONArray();
        Map<String, Integer> anzahl = new HashMap<>();
        try {
            for (Voice v : lokal) {
                String lang = sprachkennung(v.getLocale());
                // Counts voices per language so that duplicates get a suffix, for example "Deutsch
                // (Deutschland)" and then "Deutsch (Deutschland) 2".
                int n = anzahl.containsKey(lang) ? anzahl.get(lang) + 1 : 1;
                anzahl.put(lang, n);
                String name = v.getLocale().getDisplayName(Locale.GERMAN);
                JSONObject o = new JSONObject();
                o.put("id", v.getName());
                o.put("name", n == 1 ? name : name + ' ' + n);
                o.put("lang", lang);
                o.put("lokal", !v.isNetworkConnectionRequired());
                o.put("standard", v.equals(vorgabe));
                liste.put(o);
            }
        } catch (JSONException e) {
            // Any JSON failure yields an empty list rather than a partial one.
            return "[]";
        }
        return liste.toString();
    }

    /**
     * Engine callbacks are posted to the main thread by melden, because stuecke and hoerer are
     * handled there.
     */
    private final class Fortschritt extends UtteranceProgressListener {
        @Override public void onStart(final String uid) { melden(uid, "start", ""); }
        @Override public void onDone(final String uid) { melden(uid, "end", ""); }
        @Override @SuppressWarnings("deprecation")
        public void onError(final String uid) { melden(uid, "error", "synthesis-failed"); }
        @Override public void onError(final String uid, final int code) {
            // Network and network-timeout errors become "network"; every other code becomes
            // "synthesis-failed".
            melden(uid, "error", code == TextToSpeech.ERROR_NETWORK
                    || code == TextToSpeech.ERROR_NETWORK_TIMEOUT
                            ? "network" : "synthesis-failed");
        }
        private void melden(final String uid, final String art, final String grund) {
            haupt.post(new Runnable() {
                @Override public void run() {
                    String[] daten = stuecke.get(uid);
                    // Unknown uids, such as chunks dropped by stoppen or by an earlier error, are
                    // ignored.
                    if (daten == null) return;
                    if (art.equals("start")) {
                        // Only the first chunk's start is forwarded, so a request reports start
                        // once.
                        if (!daten[1].isEmpty())
                            hoerer.sprachEreignis(daten[0], "start", "");
                        return;
                    }
                    // End or error consumes the chunk's entry, so no further event from that uid
                    // is forwarded.
                    stuecke.remove(uid);
                    if (art.equals("error")) {
                        // After an error, the request's remaining chunks are removed, so their
                        // later engine events are ignored and the listener sees exactly one error.
                        for (String rest : new ArrayList<>(stuecke.keySet()))
                            if (stuecke.get(rest)[0].equals(daten[0])) stuecke.remove(rest);
                        hoerer.sprachEreignis(daten[0], "error", grund);
                    } else if (!daten[2].isEmpty())
                        hoerer.sprachEreignis(daten[0], "end", "");
                }
            });
        }
    }
}
