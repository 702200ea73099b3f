/*
 * Decides whether the module may run. Without a key it grants a seven-day trial counted from the
 * first keyless check. With a key it posts the normalised key and an identifier to the licence
 * server and allows running only on an explicit confirmation. pruefen is the single entry point
 * and returns an Ergebnis with the verdict, a user message and the Zustand to keep. The caller
 * persists that Zustand with alsText and hands it back, read by ausText, on the next check, so the
 * trial start survives restarts; the server path passes the given state through unchanged.
 */
package de.fensavia.starface.m365kontakte.kern;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lizenzprüfung: ohne Lizenzschlüssel ein Testzeitraum von sieben Tagen ab dem ersten Lauf,
 * mit Lizenzschlüssel die Bestätigung durch den Lizenzserver des Herstellers.
 */
public final class Lizenz {

    /** Adresse des Lizenzservers. */
    static final String LIZENZSERVER = "https://lizenz.fensavia.de/m365kontakte/pruefen";
    /**
     * Only instants strictly before start plus this duration pass, so a check exactly seven days
     * after the start is already refused.
     */
    static final Duration TESTZEITRAUM = Duration.ofDays(7);

    /** Gespeicherter Lizenzzustand: der Beginn des Testzeitraums. */
    public static final class Zustand {
        /**
         * Null means no trial has started yet; testzeitraum then starts it at the current check.
         */
        public final Instant testBeginn;

        Zustand(Instant testBeginn) {
            this.testBeginn = testBeginn;
        }

        /** Liest, was {@link #alsText()} geschrieben hat; null oder Unlesbares gibt einen neuen Zustand. */
        public static Zustand ausText(String text) {
            // Any parse failure, whether of the JSON or of the instant, yields a state without a
            // start instead of an exception.
            try {
                String beginn = Json.text(Json.objekt(text), "testBeginn");
                return new Zustand(beginn == null ? null : Instant.parse(beginn));
            } catch (IllegalArgumentException | DateTimeParseException e) {
                return new Zustand(null);
            }
        }

        public String alsText() {
            Map<String, Object> m = new LinkedHashMap<>();
            // Written as ISO-8601 text so that Instant.parse in ausText reads back the same
            // instant.
            m.put("testBeginn", testBeginn == null ? null : testBeginn.toString());
            return Json.schreiben(m);
        }
    }

    /** Ergebnis einer Prüfung. */
    public static final class Ergebnis {
        public final boolean darfLaufen;
        public final String meldung;
        /**
         * The state the caller should store after this check; only the trial path can put a new
         * one here.
         */
        public final Zustand zustand;

        Ergebnis(boolean darfLaufen, String meldung, Zustand zustand) {
            this.darfLaufen = darfLaufen;
            this.meldung = meldung;
            this.zustand = zustand;
        }
    }

    private final String adresse;
    private final HttpZugang http;
    private final Protokoll protokoll;

    private Lizenz(String adresse, HttpZugang http, Protokoll protokoll) {
        this.adresse = adresse;
        this.http = http;
        this.protokoll = protokoll;
    }

    /** Prüfung gegen den Lizenzserver des Herstellers. */
    public static Lizenz standard(HttpZugang http, Protokoll protokoll) {
        return new Lizenz(LIZENZSERVER, http, protokoll);
    }

    /** Der Schlüssel getrimmt in Großbuchstaben, oder null, wenn er nicht die Form eines Schlüssels hat. */
    public static String normalisieren(String schluessel) {
        if (schluessel == null) return null;
        // The pattern needs at least two non-empty groups: " ab12-cd34 " becomes "AB12-CD34",
        // while "AB12CD34" (one group) and "AB12--CD34" (empty group) give null.
        String s = schluessel.trim().toUpperCase();
        // Groups of letters and digits joined by '-', e.g. "AB12-CD34-EF56".
        return s.matches("[A-Z0-9]+(-[A-Z0-9]+)+") ? s : null;
    }

    /**
     * A null or blank key chooses the trial and never contacts the server. Every failure on the
     * key path denies running and returns the given state, so an outage does not fall back to the
     * trial.
     */
    public Ergebnis pruefen(String schluessel, String kennung, Zustand zustand, Instant jetzt) {
        if (schluessel == null || schluessel.isBlank()) return testzeitraum(zustand, jetzt);

        // Einstellungen.pruefen has already rejected a key of the wrong form.
        Map<String, Object> anfrage = new LinkedHashMap<>();
        anfrage.put("schluessel", normalisieren(schluessel));
        anfrage.put("kennung", kennung);
        HttpZugang.Antwort antwort;
        try {
            // A transport IOException or an interrupt ends in a denial rather than propagating to
            // the caller.
            antwort = http.senden("POST", adresse,
                    Map.of("Content-Type", "application/json", "Accept", "application/json"),
                    Json.schreiben(anfrage));
        } catch (IOException e) {
            protokoll.fehler("Lizenzserver nicht erreichbar", e);
            return new Ergebnis(false, "Der Lizenzserver ist nicht erreichbar (" + e
                    + "); der Abgleich ruht bis zur nächsten erfolgreichen Prüfung.", zustand);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared, so the calling thread still sees
            // the interruption.
            Thread.currentThread().interrupt();
            return new Ergebnis(false, "Die Lizenzprüfung wurde unterbrochen.", zustand);
        }
        // Any status other than 200 denies without looking at the body.
        if (antwort.status != 200) {
            return new Ergebnis(false, "Der Lizenzserver antwortet mit Status " + antwort.status
                    + "; der Abgleich ruht bis zur nächsten erfolgreichen Prüfung.", zustand);
        }
        Map<String, Object> inhalt;
        try {
            // An unparsable body becomes an empty object, which the check below treats as a
            // rejection.
            inhalt = Json.objekt(antwort.text);
        } catch (IllegalArgumentException e) {
            inhalt = Map.of();
        }
        // Only an explicit "gueltig": true confirms the key.
        if (!Boolean.TRUE.equals(inhalt.get("gueltig"))) {
            // A reason sent by the server is appended after a colon; without one the message ends
            // with a period.
            String grund = Json.text(inhalt, "meldung");
            return new Ergebnis(false, "Der Lizenzschlüssel wurde vom Lizenzserver abgelehnt"
                    + (grund != null ? ": " + grund : "."), zustand);
        }
        return new Ergebnis(true, "Lizenz gültig.", zustand);
    }

    private Ergebnis testzeitraum(Zustand zustand, Instant jetzt) {
        // The trial starts with the first run without a key and is kept in the state.
        Zustand z = zustand != null && zustand.testBeginn != null ? zustand : new Zustand(jetzt);
        Instant ende = z.testBeginn.plus(TESTZEITRAUM);
        if (jetzt.isBefore(ende)) {
            // Taking the last day from one millisecond before the end matters when the end falls
            // exactly at midnight. The previous date is then shown as the last, inclusive day, not
            // the date on which the trial has already ended.
            LocalDate letzterTag = ende.minusMillis(1).atZone(ZoneId.systemDefault()).toLocalDate();
            return new Ergebnis(true, "Kostenloser Testzeitraum bis einschließlich "
                    + Datum.de(letzterTag) + ".", z);
        }
        return new Ergebnis(false, "Der kostenlose Testzeitraum ist abgelaufen. Bitte den "
                + "Lizenzschlüssel von Ihrer Rechnung eintragen.", z);
    }
}
