/*
 * Tests Lizenz with a stubbed HTTP access that records each request as method, address and body
 * and answers with a fixed status and text. It checks the trial over a state that is stored and
 * read back. It checks that a key needs an explicit confirmation from the server, that an error
 * status or an unreachable server denies running, and which key forms normalisieren accepts.
 */
package de.fensavia.starface.m365kontakte.kern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class LizenzTest {

    /**
     * A fixed clock makes the trial boundaries exact.
     */
    private final Instant jetzt = Instant.parse("2027-01-10T12:00:00Z");
    private final List<String> anfragen = new ArrayList<>();

    private Lizenz lizenz(int status, String antwort) {
        return Lizenz.standard((methode, url, kopf, inhalt) -> {
            anfragen.add(methode + " " + url + " " + inhalt);
            return new HttpZugang.Antwort(status, antwort, -1);
        }, new TestProtokoll());
    }

    @Test
    void testzeitraumBeginntBeimErstenLaufUndEndetNachSiebenTagen() {
        Lizenz l = lizenz(200, "{\"gueltig\":true}");
        // An empty key with no stored state starts the trial at jetzt.
        Lizenz.Ergebnis erster = l.pruefen("", "sf-1", Lizenz.Zustand.ausText(null), jetzt);
        assertTrue(erster.darfLaufen);
        assertEquals(jetzt, erster.zustand.testBeginn);

        // Round-trips the state through its text form, as the caller persists it between runs.
        Lizenz.Zustand gespeichert = Lizenz.Zustand.ausText(erster.zustand.alsText());
        assertTrue(l.pruefen(null, "sf-1", gespeichert, jetzt.plus(Duration.ofDays(6))).darfLaufen);
        // Exactly seven days after the start the trial is over, because only instants before the
        // end pass; the stored start is returned unchanged.
        Lizenz.Ergebnis danach = l.pruefen("  ", "sf-1", gespeichert, jetzt.plus(Duration.ofDays(7)));
        assertFalse(danach.darfLaufen);
        assertTrue(danach.meldung.contains("Lizenzschlüssel"));
        assertEquals(jetzt, danach.zustand.testBeginn);
        // No trial check sent a request, even though this server would have confirmed.
        assertTrue(anfragen.isEmpty());
        assertNull(Lizenz.Zustand.ausText("kaputt").testBeginn);
    }

    @Test
    void nurEineBestaetigungDesServersLaesstDenSchluesselZu() {
        assertTrue(lizenz(200, "{\"gueltig\":true}").pruefen(" ab12-cd34 ", "sf-1", Lizenz.Zustand.ausText(null), jetzt).darfLaufen);
        // The key is sent trimmed and in upper case, with the fields in insertion order.
        assertTrue(anfragen.get(0).contains("\"schluessel\":\"AB12-CD34\",\"kennung\":\"sf-1\""));

        Lizenz.Ergebnis abgelehnt = lizenz(200, "{\"gueltig\":false}").pruefen("AB12-CD34", "sf-1", Lizenz.Zustand.ausText(null), jetzt);
        assertFalse(abgelehnt.darfLaufen);
        assertTrue(abgelehnt.meldung.contains("abgelehnt"));

        Lizenz.Ergebnis status = lizenz(503, "").pruefen("AB12-CD34", "sf-1", Lizenz.Zustand.ausText(null), jetzt);
        assertFalse(status.darfLaufen);
        assertTrue(status.meldung.contains("Status 503"));
    }

    @Test
    void ohneLizenzserverLaeuftNichts() {
        // A server that cannot be reached denies running even for a well-formed key.
        Lizenz l = Lizenz.standard((methode, url, kopf, inhalt) -> {
            throw new IOException("keine Verbindung");
        }, new TestProtokoll());
        Lizenz.Ergebnis e = l.pruefen("AB12-CD34", "sf-1", Lizenz.Zustand.ausText(null), jetzt);
        assertFalse(e.darfLaufen);
        assertTrue(e.meldung.contains("nicht erreichbar"));
    }

    @Test
    void normalisiertNurSchluesselForm() {
        assertEquals("AB12-CD34-EF56", Lizenz.normalisieren(" ab12-Cd34-ef56 "));
        assertNull(Lizenz.normalisieren("AB12CD34"));
        assertNull(Lizenz.normalisieren("AB12--CD34"));
        assertNull(Lizenz.normalisieren("AB12-CD34!"));
        assertNull(Lizenz.normalisieren(null));
    }
}
