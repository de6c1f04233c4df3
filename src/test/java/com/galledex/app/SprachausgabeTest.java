/*
 * Tests Sprachausgabe with Robolectric's ShadowTextToSpeech. It checks how long text is split and
 * how locales become tags, that multi-piece requests report as one utterance, and how an
 * unavailable language and a failed engine start are reported. Hoerer records each event as
 * "anfrage art grund".
 */
package com.galledex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SprachausgabeTest {

    private final List<String> ereignisse = new ArrayList<>();
    private final Sprachausgabe sprache = new Sprachausgabe(RuntimeEnvironment.getApplication(),
            new Sprachausgabe.Hoerer() {
                @Override public void sprachEreignis(String anfrage, String art, String grund) {
                    ereignisse.add(anfrage + " " + art + " " + grund);
                }
                @Override public void stimmenGeladen(String stimmenJson) { }
            });

    /**
     * Runs pending main-looper work, fires the last engine's onInit with the given status, then
     * runs the looper again so queued requests are handled.
     */
    private static void bereit(int status) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(status);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A sentence end before the limit splits after the period: 3199 x plus ". " gives a
     * 3200-character first piece without the space. Text with no break is cut at 3500, blank text
     * gives no pieces, and three-letter codes still yield de-DE.
     */
    @Test public void teiltLangeTexte() {
        List<String> teile = Sprachausgabe.teilen("x".repeat(3199) + ". " + "y".repeat(400));
        assertEquals(3200, teile.get(0).length());
        assertEquals("y".repeat(400), teile.get(1));
        assertEquals(List.of("z".repeat(3500), "z"), Sprachausgabe.teilen("z".repeat(3501)));
        assertEquals(0, Sprachausgabe.teilen(" \n ").size());
        assertEquals("de-DE", Sprachausgabe.sprachkennung(new Locale("deu", "DEU")));
    }

    @Test public void mehrereStueckeMeldenEinenStartUndEinEnde() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        // The request is made before the engine is ready, so it waits for bereit; the 3501
        // characters become two spoken pieces but only one start and one end event.
        sprache.sprechen("a", "z".repeat(3501), "de_AT", 9f, 0f, "fehlt");
        bereit(TextToSpeech.SUCCESS);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(2, shadowOf(tts).getSpokenTextList().size());
        assertEquals(List.of("a start ", "a end "), ereignisse);

        // Only German was registered as available, so French is refused with language-unavailable.
        sprache.sprechen("b", "Hallo", "fr", 1f, 1f, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b error language-unavailable", ereignisse.get(2));
    }

    @Test public void ohneDienstScheiternAnfragen() {
        sprache.sprechen("a", "Hallo", "", 1f, 1f, null);
        // After a failed init, both the waiting request and the later one report
        // synthesis-unavailable.
        bereit(TextToSpeech.ERROR);
        sprache.sprechen("b", "Hallo", "", 1f, 1f, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("a error synthesis-unavailable", "b error synthesis-unavailable"),
                ereignisse);
    }
}
