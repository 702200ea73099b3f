/*
 * Reads the connection code that the setup script prints into tenant, client, secret and an
 * optional last valid day of the app secret. parsen first checks for emptiness and the prefix,
 * then decodes URL-safe Base64 to UTF-8 JSON and requires the three fields. It turns any decoding,
 * JSON, field or date error into one user-facing IllegalArgumentException. The parsed object is
 * immutable. ablaufHinweis and abgelaufen compare a day given by the caller with the expiry, to
 * warn within thirty days and to report expiry after the last day.
 */
package de.fensavia.starface.m365kontakte.kern;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Map;

/**
 * Zugangsdaten der Microsoft-365-App, wie sie das Einrichtungsskript ausgibt:
 * {@code RNM365.} und dahinter URL-sicheres Base64 eines JSON-Objekts mit
 * {@code tenant}, {@code client}, {@code secret} und optional {@code ablauf}
 * (letzter Gültigkeitstag des App-Geheimnisses, yyyy-MM-dd).
 */
public final class Verbindungscode {

    private static final String PRAEFIX = "RNM365.";
    /** So viele Tage vor dem Ablauf beginnt der Hinweis. */
    private static final int VORWARNUNG_TAGE = 30;

    private final String tenant;
    private final String client;
    private final String secret;
    /**
     * Null when the code carries no expiry; then there is never a notice and the code never counts
     * as expired.
     */
    private final LocalDate ablauf;

    private Verbindungscode(String tenant, String client, String secret, LocalDate ablauf) {
        this.tenant = tenant;
        this.client = client;
        this.secret = secret;
        this.ablauf = ablauf;
    }

    /**
     * Liest einen Verbindungscode.
     *
     * @throws IllegalArgumentException mit einer Meldung für den Anwender
     */
    public static Verbindungscode parsen(String text) {
        // Null is handled like empty text so it gets the "missing" message; whitespace picked up
        // while copying is dropped.
        String code = text == null ? "" : text.trim();
        if (code.isEmpty()) {
            throw new IllegalArgumentException("Der Verbindungscode fehlt. Bitte die Ausgabe des "
                    + "Einrichtungsskripts (beginnt mit „RNM365.“) eintragen.");
        }
        if (!code.startsWith(PRAEFIX)) {
            throw new IllegalArgumentException("Der Verbindungscode muss mit „RNM365.“ beginnen. "
                    + "Bitte die Ausgabe des Einrichtungsskripts vollständig kopieren.");
        }
        // The Base64 decoder signals bad characters with IllegalArgumentException, as do
        // Json.objekt and pflicht. So this one catch covers every decoding, structure and field
        // failure.
        try {
            // The decoder accepts the code with or without '=' padding.
            Map<String, Object> werte = Json.objekt(new String(
                    Base64.getUrlDecoder().decode(code.substring(PRAEFIX.length())),
                    StandardCharsets.UTF_8));
            String tenant = pflicht(werte, "tenant");
            String client = pflicht(werte, "client");
            String secret = pflicht(werte, "secret");
            // The expiry is optional, and a blank value counts as absent.
            String ablauf = Json.text(werte, "ablauf");
            return new Verbindungscode(tenant, client, secret,
                    ablauf == null || ablauf.isBlank() ? null : LocalDate.parse(ablauf.trim()));
        } catch (IllegalArgumentException | DateTimeParseException e) {
            // All inner failures get the same message for the user; which field was missing is
            // kept only in the attached cause.
            throw new IllegalArgumentException("Der Verbindungscode ist beschädigt oder unvollständig. "
                    + "Bitte die Ausgabe des Einrichtungsskripts erneut vollständig kopieren.", e);
        }
    }

    /**
     * Returns the trimmed text, or fails with the field name when the value is missing or blank.
     */
    private static String pflicht(Map<String, Object> werte, String schluessel) {
        String wert = Json.text(werte, schluessel);
        if (wert == null || wert.isBlank()) {
            throw new IllegalArgumentException(schluessel + " fehlt");
        }
        return wert.trim();
    }

    public String tenant() {
        return tenant;
    }

    public String client() {
        return client;
    }

    public String secret() {
        return secret;
    }

    /**
     * Hinweis auf den nahen oder erreichten Ablauf des App-Geheimnisses; {@code null} ohne
     * Ablaufdatum oder solange es mehr als 30 Tage entfernt ist.
     */
    public String ablaufHinweis(LocalDate heute) {
        // The notice starts once the expiry is at most 30 days ahead. Exactly 31 days before the
        // last valid day, today plus 30 is still before it and null is returned; 30 days before,
        // the notice appears.
        if (ablauf == null || heute.plusDays(VORWARNUNG_TAGE).isBefore(ablauf)) return null;
        if (abgelaufen(heute)) {
            return "Der Verbindungscode ist am " + Datum.de(ablauf) + " abgelaufen; es wird nichts "
                    + "mehr abgeglichen. Bitte das Einrichtungsskript erneut ausführen und den neuen "
                    + "Verbindungscode eintragen.";
        }
        return "Der Verbindungscode läuft am " + Datum.de(ablauf) + " ab. Bitte vorher das "
                + "Einrichtungsskript erneut ausführen und den neuen Verbindungscode eintragen.";
    }

    /** true nach dem letzten Gültigkeitstag. */
    public boolean abgelaufen(LocalDate heute) {
        // The last valid day itself is not expired; only the days after it are.
        return ablauf != null && heute.isAfter(ablauf);
    }
}
